import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import jdk.internal.org.objectweb.asm.ClassReader;
import jdk.internal.org.objectweb.asm.ClassVisitor;
import jdk.internal.org.objectweb.asm.ClassWriter;
import jdk.internal.org.objectweb.asm.MethodVisitor;
import jdk.internal.org.objectweb.asm.Opcodes;

/**
 * Stands in for the vendor JVM's forms of three JDK classes that the JI classes rely on:
 * sun.nio.ch.AsynchronousSocketChannelImpl and AsynchronousServerSocketChannelImpl, whose bind,
 * getLocalAddress, setOption and getOption the JI channels override but JDK 17 makes final; and
 * java.net.Socket's output stream, which on JDK 17 wraps the SocketImpl's stream without passing
 * flush on, while a JI socket sends what was written when its stream is flushed. A build step: it
 * reads these classes from the running JDK, clears the final flag of those methods, gives the
 * socket's stream a flush that flushes the SocketImpl's stream, and writes the classes under the
 * java.base patch directory given as argument. Usage:
 * java --add-exports java.base/jdk.internal.org.objectweb.asm=ALL-UNNAMED stubs/VendorForms.java DIR
 */
public class VendorForms {
	public static void main(String[] args) throws Exception {
		Set<String> names = Set.of("bind", "getLocalAddress", "setOption", "getOption");
		for (String c : new String[] {"AsynchronousSocketChannelImpl", "AsynchronousServerSocketChannelImpl"}) {
			ClassWriter out = new ClassWriter(0);
			read("sun/nio/ch/" + c).accept(new ClassVisitor(Opcodes.ASM8, out) {
				public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
					return super.visitMethod(names.contains(name) ? access & ~Opcodes.ACC_FINAL : access, name, desc, sig, exc);
				}
			}, 0);
			write(args[0], "sun/nio/ch/" + c, out);
		}
		String stream = "java/net/Socket$SocketOutputStream";
		ClassWriter out = new ClassWriter(0);
		read(stream).accept(new ClassVisitor(Opcodes.ASM8, out) {
			public void visitEnd() {
				MethodVisitor flush = super.visitMethod(Opcodes.ACC_PUBLIC, "flush", "()V", null, new String[] {"java/io/IOException"});
				flush.visitCode();
				flush.visitVarInsn(Opcodes.ALOAD, 0);
				flush.visitFieldInsn(Opcodes.GETFIELD, stream, "out", "Ljava/io/OutputStream;");
				flush.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/OutputStream", "flush", "()V", false);
				flush.visitInsn(Opcodes.RETURN);
				flush.visitMaxs(1, 1);
				flush.visitEnd();
				super.visitEnd();
			}
		}, 0);
		write(args[0], stream, out);
	}

	private static ClassReader read(String name) throws Exception {
		return new ClassReader(Object.class.getResourceAsStream("/" + name + ".class"));
	}

	private static void write(String dir, String name, ClassWriter out) throws Exception {
		Path p = Path.of(dir, name + ".class");
		Files.createDirectories(p.getParent());
		Files.write(p, out.toByteArray());
	}
}
