package unnamed;

public final class ArrayListTypeInfo extends ym1 {

    @Override
    public final String a() {
        // The reported type name is the Kotlin collection name, not java.util.ArrayList.
        return "kotlin.collections.ArrayList";
    }

    public ArrayListTypeInfo(ey2 typeInfo) {
        super(typeInfo);
    }
}
