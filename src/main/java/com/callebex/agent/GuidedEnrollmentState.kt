/*
 * Five enrollment states; the enum defines no transitions between them.
 */
package com.callebex.agent

enum class GuidedEnrollmentState { NotStarted, Pending, RecoverableFailure, Failed, Enrolled }
