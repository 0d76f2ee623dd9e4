// Stand-in for Valkyrien Skies: its Entity mixin, as a build step adding IEntityDraggingInformationProvider to Entity.
package org.valkyrienskies.mod.mixin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * The addon casts every Entity to IEntityDraggingInformationProvider, yet tests {@code entity instanceof
 * IEntityDraggingInformationProvider p}, which Java 17 rejects when Entity implements it at compile time. Valkyrien
 * Skies adds the interface when Entity is loaded (a mixin); here the compiled Entity.class gets it after compiling.
 * Entity already declares both methods. Usage: {@code EntityDraggingMixin <classes dir>}; running it twice is harmless.
 */
public final class EntityDraggingMixin {
    static final String TARGET = "net/minecraft/world/entity/Entity.class";
    static final String INTERFACE = "org/valkyrienskies/mod/common/util/IEntityDraggingInformationProvider";

    private EntityDraggingMixin() {
    }

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args.length > 0 ? args[0] : "target/classes").resolve(TARGET);
        byte[] patched = addInterface(Files.readAllBytes(file), INTERFACE);
        if (patched != null) {
            Files.write(file, patched);
        }
    }

    /** The class file with one more interface, or null when it already has it. */
    static byte[] addInterface(byte[] classFile, String interfaceName) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(classFile));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(classFile.length + 64);
        DataOutputStream out = new DataOutputStream(bytes);
        if (in.readInt() != 0xCAFEBABE) {
            throw new IOException("not a class file");
        }
        out.writeInt(0xCAFEBABE);
        out.writeShort(in.readUnsignedShort());
        out.writeShort(in.readUnsignedShort());
        int count = in.readUnsignedShort();
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        DataOutputStream poolOut = new DataOutputStream(pool);
        Map<Integer, String> utf8 = new HashMap<>();
        Map<Integer, Integer> classNames = new HashMap<>();
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            poolOut.writeByte(tag);
            switch (tag) {
                case 1 -> {
                    String s = in.readUTF();
                    utf8.put(i, s);
                    poolOut.writeUTF(s);
                }
                case 7 -> {
                    int name = in.readUnsignedShort();
                    classNames.put(i, name);
                    poolOut.writeShort(name);
                }
                case 8, 16, 19, 20 -> poolOut.writeShort(in.readUnsignedShort());
                case 15 -> {
                    poolOut.writeByte(in.readUnsignedByte());
                    poolOut.writeShort(in.readUnsignedShort());
                }
                case 3, 4, 9, 10, 11, 12, 17, 18 -> poolOut.writeInt(in.readInt());
                case 5, 6 -> {
                    poolOut.writeLong(in.readLong());
                    i++; // eight-byte constants take two slots
                }
                default -> throw new IOException("unknown constant pool tag " + tag);
            }
        }
        int access = in.readUnsignedShort();
        int thisClass = in.readUnsignedShort();
        int superClass = in.readUnsignedShort();
        int interfaces = in.readUnsignedShort();
        int[] existing = new int[interfaces];
        for (int i = 0; i < interfaces; i++) {
            existing[i] = in.readUnsignedShort();
            if (interfaceName.equals(utf8.get(classNames.get(existing[i])))) {
                return null;
            }
        }
        // Two new constants at the end of the pool: the name, then the class entry naming it.
        poolOut.writeByte(1);
        poolOut.writeUTF(interfaceName);
        poolOut.writeByte(7);
        poolOut.writeShort(count);
        out.writeShort(count + 2);
        out.write(pool.toByteArray());
        out.writeShort(access);
        out.writeShort(thisClass);
        out.writeShort(superClass);
        out.writeShort(interfaces + 1);
        for (int index : existing) {
            out.writeShort(index);
        }
        out.writeShort(count + 1);
        in.transferTo(out);
        out.flush();
        return bytes.toByteArray();
    }
}
