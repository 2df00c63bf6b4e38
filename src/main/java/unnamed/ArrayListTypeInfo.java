/*
 * List type descriptor that reuses ListTypeInfo with an element descriptor and reports the Kotlin
 * ArrayList serial name.
 */
package unnamed;

import kotlinx.serialization.descriptors.SerialDescriptor;

public final class ArrayListTypeInfo extends ListTypeInfo {

    @Override
    public final String getSerialName() {
        return "kotlin.collections.ArrayList";
    }

    public ArrayListTypeInfo(SerialDescriptor elementDescriptor) {
        super(elementDescriptor);
    }
}
