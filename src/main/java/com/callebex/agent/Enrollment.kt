package com.callebex.agent

// TEMPORARY, settings worktree only: the enrollment helper writes the real Enrollment.kt; the lead takes theirs at merge.
internal fun MainActivity.enrollThisPhone() {}
internal fun MainActivity.resetLocalEnrollment() {}
internal fun MainActivity.activateDeviceAdmin() {}
