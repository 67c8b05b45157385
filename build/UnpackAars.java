import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** Copies the classes of every AAR in a folder (classes.jar and libs/*.jar) into a class folder. */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        copyClasses(new ZipInputStream(zip.getInputStream(entry)), out);
                    }
                }
            }
        }
    }

    private static void copyClasses(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
            Path target = out.resolve(entry.getName()).normalize();
            // Because the path is normalized first, a name with .. that climbs above the class
            // folder is skipped.
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            // Files.copy reads only to the end of the current entry, and a class found again in a
            // later jar replaces the earlier copy.
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
