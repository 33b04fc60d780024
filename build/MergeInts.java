import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Test class path only. The app's com.google.common.primitives.Ints carries a shrinker's name, the
 * name of Guava's class, and Robolectric runs on Guava. As in the shrunk app, this writes one Ints
 * holding Guava's members and the app's into the test classes folder given, which comes first.
 */
public class MergeInts {
    public static void main(String[] args) throws Exception {
        String name = "com/google/common/primitives/Ints.class";
        Path out = Path.of(args[0], name).toAbsolutePath();
        ClassNode guava = null;
        ClassNode app = null;
        for (URL url : Collections.list(ClassLoader.getSystemResources(name))) {
            if (url.getProtocol().equals("file") && Path.of(url.toURI()).equals(out)) {
                continue;
            }
            ClassNode node = new ClassNode();
            try (InputStream in = url.openStream()) {
                new ClassReader(in).accept(node, 0);
            }
            if (url.getProtocol().equals("jar")) {
                guava = guava == null ? node : guava;
            } else {
                app = app == null ? node : app;
            }
        }
        for (MethodNode method : app.methods) {
            if (!method.name.startsWith("<")) {
                guava.methods.add(method);
            }
        }
        ClassWriter writer = new ClassWriter(0);
        guava.accept(writer);
        Files.createDirectories(out.getParent());
        Files.write(out, writer.toByteArray());
    }
}
