package k.ofl

/** A configuration object of a service; this library only holds and passes it on. */
interface OflObject

object OFL {
    val EMPTY: OflObject = object : OflObject {}
}
