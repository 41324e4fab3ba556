/*
 * Three version numbers and a description. Data-class equality compares all four.
 */
package version

data class VersionInfo(val major: Int, val minor: Int, val patch: Int, val description: String)
