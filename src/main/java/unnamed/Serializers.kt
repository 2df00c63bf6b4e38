/*
 * Defines kotlinx.serialization serializers and descriptors for the stored task data. They include
 * delegating element serializers, a list serializer with its own descriptor, and an enum
 * serializer that writes each constant under a supplied name. Small Function0 classes supply the
 * enum constants and names, picked by an id. NamedEnumSerializer calls those suppliers lazily, on
 * first use.
 */
@file:OptIn(ExperimentalSerializationApi::class, SealedSerializationApi::class)

package unnamed

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Delegation sends every call to the built-in String serializer, so the encoded form is identical
 * to it.
 */
object StringElementSerializer : KSerializer<String> by String.serializer()

object NumberElementSerializer : KSerializer<Int> by Int.serializer()

class ElementListSerializer<E>(element: KSerializer<E>) : KSerializer<List<E>> by ListSerializer(element) {
    /**
     * Only the descriptor changes. Encoding and decoding stay ListSerializer's, so the data is
     * still a plain list.
     */
    override val descriptor: SerialDescriptor = ArrayListTypeInfo(element.descriptor)
}

class ElementCollectionSerializer<E>(element: KSerializer<E>) : KSerializer<Set<E>> by SetSerializer(element)

/** Writes an enum constant as its name and reads it back; constants and names come from the suppliers. */
class NamedEnumSerializer(
    serialName: String,
    values: () -> Any,
    names: () -> Any
) : KSerializer<Enum<*>> {
    /**
     * Each supplier runs once, on first use, and its result is cached for every later serialize or
     * deserialize.
     */
    @Suppress("UNCHECKED_CAST")
    private val values by lazy { values() as Array<out Enum<*>> }
    @Suppress("UNCHECKED_CAST")
    private val names by lazy { names() as Array<String> }
    override val descriptor = PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)

    /**
     * names is indexed by ordinal, so it must list the names in declaration order, which names()
     * below does. For example, a constant with ordinal 2 is encoded as names[2].
     */
    override fun serialize(encoder: Encoder, value: Enum<*>) = encoder.encodeString(names[value.ordinal])

    /**
     * A string that is not in names gives indexOf -1, so decoding it throws
     * ArrayIndexOutOfBoundsException.
     */
    override fun deserialize(decoder: Decoder): Enum<*> = values[names.indexOf(decoder.decodeString())]
}

/**
 * Builds the names in ordinal order, to match the lookup by ordinal in serialize.
 */
private fun names(values: Array<out Enum<*>>) = Array(values.size) { values[it].name }

/** BaseDirectory's constants (1) or names (otherwise). */
class DirectoryEnumLambda(private val id: Int) : Function0<Any> {
    override fun invoke(): Any = if (id == 1) BaseDirectory.values() else names(BaseDirectory.values())
}

/** TaskStatus's constants (0) and names (1), UpdateKind's (4, 5). */
class TaskEnumLambda(private val id: Int) : Function0<Any> {
    /**
     * Only 0, 1 and 4 are matched, so 5 and every other id fall through to UpdateKind's names.
     */
    override fun invoke(): Any = when (id) {
        0 -> TaskStatus.values()
        1 -> names(TaskStatus.values())
        4 -> UpdateKind.values()
        else -> names(UpdateKind.values())
    }
}

/** A list's descriptor: kind LIST with the one element "0"; subclasses give the serial name. */
abstract class ListTypeInfo(private val elementDescriptor: SerialDescriptor) : SerialDescriptor {
    /**
     * A list has a single element named "0" because all of a list's items share one descriptor.
     * getElementIndex parses the name back, so "0" gives 0.
     */
    override val kind: SerialKind get() = StructureKind.LIST
    override val elementsCount get() = 1
    override fun getElementName(index: Int) = index.toString()
    override fun getElementIndex(name: String) = name.toInt()
    override fun isElementOptional(index: Int) = false
    override fun getElementAnnotations(index: Int) = emptyList<Annotation>()
    override fun getElementDescriptor(index: Int) = elementDescriptor
}

class DescriptorBuilder(val serialName: String) {
    @JvmField
    val elementNames = ArrayList<String>()
}

/** A descriptor of [elementsCount] elements named by the builder, which has no element descriptors. */
class BuiltDescriptor(
    override val serialName: String,
    override val kind: SerialKind,
    override val elementsCount: Int,
    val typeParameters: List<SerialDescriptor>,
    private val builder: DescriptorBuilder
) : SerialDescriptor {
    /**
     * Index i reads the builder's i-th name. getElementIndex gives -1 for a name that is not in
     * the builder's list.
     */
    override fun getElementName(index: Int) = builder.elementNames[index]
    override fun getElementIndex(name: String) = builder.elementNames.indexOf(name)
    override fun isElementOptional(index: Int) = false
    override fun getElementAnnotations(index: Int) = emptyList<Annotation>()
    /**
     * Always throws, so this descriptor suits only encoders that never ask for element
     * descriptors.
     */
    override fun getElementDescriptor(index: Int): SerialDescriptor =
        throw IndexOutOfBoundsException("$serialName has no element descriptors")
}

object SqliteDatabaseCompat {
    /**
     * The supplier runs at most once, on the first read of value, under lazy's default
     * synchronized mode. Later reads return the cached result.
     */
    @JvmField
    val getThreadSessionMethod = lazy(IdSupplier(10) as () -> Any?)
}
