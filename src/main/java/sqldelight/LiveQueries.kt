/*
 * Declares the database operations on buffered live strokes: inserting, deleting by timestamps,
 * reading in time order, and counting. As a Transacter, these calls can be grouped in one
 * transaction.
 */
package sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface LiveQueries : Transacter {
  fun bufferStroke(stroke: LiveStroke)

  fun removeBefore(timestamp: Long)

  fun removeDoc(timestamp: Long, timestamp_: Long)

  fun strokesInTimeOrder(): Query<LiveStroke>

  /**
   * Builds each result by passing the six stroke columns to mapper.
   */
  fun <T : Any> strokesInTimeOrder(mapper: (timestamp: Long, data: String, section: Long, owner: Long, note: Long, page: Long) -> T): Query<T>

  fun strokesRemaining(): Query<Long>
}
