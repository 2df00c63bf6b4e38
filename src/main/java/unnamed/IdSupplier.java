/*
 * Supplies a value chosen by an integer id: invoke switches on id and builds string, number or
 * enum serializers, a kotlin.Unit descriptor, constants, a synchronized list, or reflective
 * handles to hidden SQLiteDatabase methods. Cases 0, 7, 8, 9, 12, 17 and 18 return another
 * IdSupplier rather than a value, so the caller must invoke the result again. Case 11 builds on
 * the thread-session method held by SqliteDatabaseCompat and returns null when that is absent. Any
 * id outside 0 to 28 falls to the default.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialKind;
import kotlinx.serialization.descriptors.StructureKind;

public final class IdSupplier implements Function0 {
    /**
     * Selects the branch in invoke, so a negative id or one above 28 gives the Updates enum
     * serializer.
     */
    public final int id;

    public IdSupplier(int id) {
        this.id = id;
    }

    // Each id selects one value to create.
    @Override
    public final Object invoke() {
        // Stays null when a reflective lookup throws.
        Object result = null;
        switch (this.id) {
            case 0:
                // Returns a supplier, not a value: invoking it yields case 6's StatusRequest
                // serializer.
                return new IdSupplier(6);
            case 1:
                return new ElementListSerializer(StringElementSerializer.INSTANCE);
            case 2:
                return new ElementListSerializer(StringElementSerializer.INSTANCE);
            case 3:
                return new ElementListSerializer(StringElementSerializer.INSTANCE);
            case 4:
                return new ElementListSerializer(StringElementSerializer.INSTANCE);
            case 5:
                return new NamedEnumSerializer("BaseDirectory", new DirectoryEnumLambda(1), new DirectoryEnumLambda(2));
            case 6:
                return StatusRequest.Companion.serializer();
            case 7:
                // Chains to case 2, a list serializer of strings.
                return new IdSupplier(2);
            case 8:
                // Chains to case 1, a list serializer of strings.
                return new IdSupplier(1);
            case 9:
                return new IdSupplier(1);
            case 10:
                // Hidden SQLiteDatabase.getThreadSession(), or null when unavailable.
                try {
                    AccessibleObject declaredMethod = SQLiteDatabase.class.getDeclaredMethod("getThreadSession", (Class<?>[]) null);
                    // setAccessible lets the declared method be invoked despite its access
                    // modifier, and a failure here also leaves the result null.
                    declaredMethod.setAccessible(true);
                    result = declaredMethod;
                } catch (Throwable unused) {
                }
                return result;
            case 11:
                // beginTransaction(int, SQLiteTransactionListener, int, CancellationSignal) on the thread session, or null.
                try {
                    Method threadSessionMethod = (Method) SqliteDatabaseCompat.getThreadSessionMethod.getValue();
                    if (threadSessionMethod != null) {
                        // The session's class is taken from the method's return type, so
                        // beginTransaction is looked up on that class rather than on
                        // SQLiteDatabase.
                        Class returnType = threadSessionMethod.getReturnType();
                        if (returnType != null) {
                            result = returnType.getDeclaredMethod("beginTransaction", new Class[]{int.class, SQLiteTransactionListener.class, int.class, CancellationSignal.class});
                        }
                    }
                } catch (Throwable unused2) {
                }
                return result;
            case 12:
                // Chains to case 7, which chains again to case 2.
                return new IdSupplier(7);
            case 13:
            case 14:
                return Unit.INSTANCE;
            case 15: {
                // Builds an object-kind descriptor named kotlin.Unit with no type parameters.
                // Nothing is added to the builder here, so the element count comes from whatever
                // names it already holds.
                SerialKind kind = StructureKind.OBJECT.INSTANCE;
                SerialDescriptor[] typeParameters = new SerialDescriptor[0];
                // Both checks pass for these constants, because the name is not blank and OBJECT
                // is not CLASS.
                if (!StringsKt.isBlank("kotlin.Unit")) {
                    if (kind != StructureKind.CLASS.INSTANCE) {
                        DescriptorBuilder builder = new DescriptorBuilder("kotlin.Unit");
                        result = new BuiltDescriptor("kotlin.Unit", kind, builder.elementNames.size(), ArraysKt.toList(typeParameters), builder);
                    } else {
                        Checks.failRequirement("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead");
                    }
                } else {
                    Checks.failRequirement("Blank serial names are prohibited");
                }
                return result;
            }
            case 16:
                // Each call returns a new empty list that is synchronized for use from several
                // threads.
                return Collections.synchronizedList(new ArrayList<>(0));
            case 17:
                // Chains to case 4, a list serializer of strings.
                return new IdSupplier(4);
            case 18:
                // Chains to case 3, a list serializer of strings.
                return new IdSupplier(3);
            case 19:
                return new ElementCollectionSerializer(StringElementSerializer.INSTANCE);
            case 20:
                return new ElementListSerializer(StringElementSerializer.INSTANCE);
            case 21:
                return new ElementListSerializer(StringElementSerializer.INSTANCE);
            case 22:
                return SerializedBatch.Companion.serializer();
            case 23:
                return TaskStatusUpdate.Companion.serializer();
            case 24:
                return new ElementCollectionSerializer(NumberElementSerializer.INSTANCE);
            case 25:
                return new NamedEnumSerializer("TaskStatus", new TaskEnumLambda(0), new TaskEnumLambda(1));
            case 26:
                return StatusRequest.Companion.serializer();
            case 27:
                return new ElementListSerializer(StringElementSerializer.INSTANCE);
            case 28:
                return Boolean.TRUE;
            default:
                return new NamedEnumSerializer("Updates", new TaskEnumLambda(4), new TaskEnumLambda(5));
        }
    }

    /**
     * The second argument is ignored, so this constructor behaves like the one-argument form.
     */
    public IdSupplier(int id, Object unused) {
        this.id = id;
    }
}
