/*
 * Declares the operations on buffered offline strokes, matching LiveQueries without its removeDoc.
 * As a Transacter, these calls can be grouped in one transaction.
 */
package sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface OfflineQueries : Transacter {
  fun bufferStroke(stroke: OfflineStroke)

  fun removeBefore(timestamp: Long)

  fun strokesInTimeOrder(): Query<OfflineStroke>

  fun <T : Any> strokesInTimeOrder(mapper: (timestamp: Long, data: String, section: Long, owner: Long, note: Long, page: Long) -> T): Query<T>

  fun strokesRemaining(): Query<Long>
}
