/*
 * Describes a call to start from an extension to a destination. Each instance gets a new random
 * UUID idempotency key unless one is passed, and copy() keeps the existing key.
 */
package tech.zaltetix.communications.data

import java.util.UUID

data class StartCallRequest(
  val sourceExtension: String,
  val destination: String,
  val mode: String,
  val networkHealth: NetworkHealth,
  val idempotencyKey: String = UUID.randomUUID().toString(),
)
