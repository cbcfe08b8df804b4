import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import jdk.internal.org.objectweb.asm.ClassReader;
import jdk.internal.org.objectweb.asm.ClassVisitor;
import jdk.internal.org.objectweb.asm.ClassWriter;
import jdk.internal.org.objectweb.asm.MethodVisitor;
import jdk.internal.org.objectweb.asm.Opcodes;

/**
 * Stands in for the vendor JVM's sun.nio.ch.AsynchronousSocketChannelImpl and
 * AsynchronousServerSocketChannelImpl, whose bind, getLocalAddress, setOption and getOption the JI
 * channels override but JDK 17 makes final. A build step: it reads these two classes from the
 * running JDK, clears the final flag of those methods and writes the classes under the java.base
 * patch directory given as argument. Usage:
 * java --add-exports java.base/jdk.internal.org.objectweb.asm=ALL-UNNAMED stubs/Unfinal.java DIR
 */
public class Unfinal {
	public static void main(String[] args) throws Exception {
		Set<String> names = Set.of("bind", "getLocalAddress", "setOption", "getOption");
		for (String c : new String[] {"AsynchronousSocketChannelImpl", "AsynchronousServerSocketChannelImpl"}) {
			String file = "sun/nio/ch/" + c + ".class";
			ClassWriter out = new ClassWriter(0);
			new ClassReader(Object.class.getResourceAsStream("/" + file)).accept(new ClassVisitor(Opcodes.ASM8, out) {
				public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
					return super.visitMethod(names.contains(name) ? access & ~Opcodes.ACC_FINAL : access, name, desc, sig, exc);
				}
			}, 0);
			Path p = Path.of(args[0], file);
			Files.createDirectories(p.getParent());
			Files.write(p, out.toByteArray());
		}
	}
}
