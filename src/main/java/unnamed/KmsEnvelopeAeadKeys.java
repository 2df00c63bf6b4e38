/*
 * Builds the static registration objects for the KMS envelope AEAD key type once, when the class
 * is first loaded.
 */
package unnamed;

public abstract class KmsEnvelopeAeadKeys {
   public static final KeyTemplate kmsEnvelopeAeadKeyTemplate;
   public static final SerializationFunctions serialization;
   public static final PrimitiveBinding primitiveBinding;

   static {
      KeyType keyType = KeyType.SYMMETRIC;
      // Config is initialized before the template and bindings are created; the static block fixes
      // this order.
      Config.initialize();
      kmsEnvelopeAeadKeyTemplate = new KeyTemplate("type.googleapis.com/google.crypto.tink.KmsEnvelopeAeadKey", KmsEnvelopeAeadKey.class, keyType);
      serialization = new SerializationFunctions(9);
      Class<EnvelopeAeadKey> keyClass = EnvelopeAeadKey.class;
      Class<KmsEnvelopeAeadKey> primitiveClass = KmsEnvelopeAeadKey.class;
      ConstructorFunctions constructor = new ConstructorFunctions(11);
      // Binds EnvelopeAeadKey to KmsEnvelopeAeadKey through the constructor functions built just
      // above.
      primitiveBinding = new PrimitiveBinding(keyClass, primitiveClass, constructor);
   }
}
