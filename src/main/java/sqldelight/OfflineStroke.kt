/*
 * One buffered offline stroke row with the same six fields as LiveStroke. Impl is a data class, so
 * equality and hashing compare all six fields. Its toString prints one field per line.
 */
package sqldelight

interface OfflineStroke {
  val timestamp: Long

  val data: String

  val section: Long

  val owner: Long

  val note: Long

  val page: Long

  data class Impl(
    override val timestamp: Long,
    override val data: String,
    override val section: Long,
    override val owner: Long,
    override val note: Long,
    override val page: Long
  ) : OfflineStroke {
    override fun toString(): String = """
    |OfflineStroke.Impl [
    |  timestamp: $timestamp
    |  data: $data
    |  section: $section
    |  owner: $owner
    |  note: $note
    |  page: $page
    |]
    """.trimMargin()
  }
}
