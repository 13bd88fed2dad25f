/*
 * Singleton whose INSTANCE_ALIAS property points back to the object itself.
 */
package download.helpers

object SharedHolder {
    val INSTANCE_ALIAS = SharedHolder
}
