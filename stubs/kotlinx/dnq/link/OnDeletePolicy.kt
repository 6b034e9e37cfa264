/*
 * Stand-in for the entity store library's delete policies of links.
 */
package kotlinx.dnq.link

enum class OnDeletePolicy {
    /** The entity holding the link is deleted too. */
    CASCADE,

    /** The delete is refused while the link still holds. */
    FAIL
}
