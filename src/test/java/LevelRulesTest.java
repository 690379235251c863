import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

/** The rules that the level jobs rest on: parseLevel's grid and counts, movePlayer's bounces. */
public class LevelRulesTest {

    static void parse(LevelCanvas level, String text) throws Exception {
        Method parse = LevelCanvas.class.getDeclaredMethod("parseLevel", InputStream.class);
        parse.setAccessible(true);
        parse.invoke(level, new ByteArrayInputStream(text.getBytes("US-ASCII")));
    }
}
