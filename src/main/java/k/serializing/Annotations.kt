package k.serializing

/** The member may be missing; it then takes [value], read as the member's type, when not empty. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class Optional(val value: String = "")

/** The text format of a member, such as "ISO8601-OFFSET" for dates. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class Format(val value: String)

/** The key of the member in the source, where it differs from the property's name. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class Name(val value: String)
