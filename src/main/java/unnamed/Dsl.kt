/*
 * Wraps a ByteStringStore builder in a Kotlin DSL object: _create takes the builder, setData fills
 * its data field, and _build turns it into the message.
 */
package unnamed

import com.google.protobuf.ByteString

public object ByteStringStoreKt {
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: ByteStringStoreOuterClass.ByteStringStore.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: ByteStringStoreOuterClass.ByteStringStore.Builder): Dsl = Dsl(builder)
    }

    /**
     * Builds from the shared builder, so later setData calls don't change a message already
     * returned.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): ByteStringStoreOuterClass.ByteStringStore = _builder.build()

    /**
     * Sets the `data` field of the message being built.
     */
    public fun setData(value: ByteString) {
      _builder.setData(value)
    }
  }
}
