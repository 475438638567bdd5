package com.obmerix.app

/**
 * Sequence cleaning and validation: 30 to 5000 residues, 20 standard amino
 * acids.
 */
object Seq {
    const val MIN_LEN = 30
    const val MAX_LEN = 5000
    private const val VALID = "ACDEFGHIKLMNPQRSTVWY"

    /** Strips FASTA header lines, whitespace, digits, '*' and '-'; uppercases. */
    fun clean(raw: String): String = raw
        .lineSequence()
        .filterNot { it.startsWith(">") }
        .joinToString("")
        .filterNot { it.isWhitespace() || it.isDigit() || it == '*' || it == '-' }
        .uppercase()

    /** Returns a user-facing problem description, or null if sendable. */
    fun validate(seq: String): String? {
        if (seq.isEmpty()) return "Paste or type a protein sequence first."
        // A sorted set lists each bad letter once, in alphabetical order. For example, "BXZB"
        // reports "B, X, Z".
        val bad = seq.filterNot { it in VALID }.toSortedSet()
        if (bad.isNotEmpty()) {
            return "These letters are not standard amino acids: " +
                bad.joinToString(", ") +
                ". Remove them and try again."
        }
        // Letters are checked before length, so a short sequence with bad letters reports the
        // letters. Both bounds are inclusive: 30 and 5000 pass.
        if (seq.length < MIN_LEN) {
            return "The sequence has ${seq.length} residues. " +
                "Use at least $MIN_LEN; shorter chains give unreliable scores."
        }
        if (seq.length > MAX_LEN) {
            return "The sequence has ${seq.length} residues. The limit is $MAX_LEN."
        }
        return null
    }
}
