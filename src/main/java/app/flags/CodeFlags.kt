/*
 * Holds three integer flags; toFlag returns its receiver unchanged, so they equal 1, 2 and 3.
 */
package app.flags

class CodeFlags {

    companion object {
        val FLAG_ONE = 1.toFlag()
        val FLAG_TWO = 2.toFlag()
        val FLAG_THREE = 3.toFlag()

        fun Int.toFlag(): Int {
            return this
        }
    }
}
