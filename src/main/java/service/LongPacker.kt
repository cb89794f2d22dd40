package service

object LongPacker {

    // The value goes into the high 32 bits; the low 32 bits stay zero.
    fun pack(value: Int): Long {
        // Example: 3 packs to 0x0000000300000000, and -1 to 0xFFFFFFFF00000000.
        val packet = (value.toLong() shl 32) or (0L and 0xffffffffL)
        return PackedValue.create(packet)
    }
}
