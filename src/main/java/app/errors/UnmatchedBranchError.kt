/*
 * Gives Kotlin's exception for an unmatched when branch a local alias.
 */
package app.errors

typealias UnmatchedBranchError = NoWhenBranchMatchedException
