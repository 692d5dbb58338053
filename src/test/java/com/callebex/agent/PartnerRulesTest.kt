/*
 * Plain JUnit checks of the partner-screen rule functions on hand-built records, without an
 * Android runner or network.
 */
package com.callebex.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PartnerRulesTest {
    /**
     * Every invite has the subject "s1", so its dismissal key is "s1:" plus its id.
     */
    private fun invite(id: String, email: String, createdAt: String, accepted: String? = null, revoked: String? = null) =
        PartnerInvite(id, "s1", "email", email, "P", null, "2030-01-01", accepted, null, revoked, createdAt)

    @Test fun pendingInvitesHideAnsweredLinkedOlderAndDismissedOnes() {
        val invites = listOf(
            invite("i1", "a@x.org", "2026-01-01"),
            invite("i2", "A@x.org ", "2026-01-03"),
            invite("i3", "b@x.org", "2026-01-02", accepted = "2026-01-02"),
            invite("i4", "c@x.org", "2026-01-02", revoked = "2026-01-02"),
            invite("i5", "d@x.org", "2026-01-04"),
            invite("i6", "e@x.org", "2026-01-05"),
            invite("i7", "f@x.org", "2026-01-02"),
        )
        val linked = listOf(LinkedPartner("p", "p", "D@X.org", "D", "2026-01-04", false))
        // Worked case: i1 is hidden by i2, a later invite to the same address once case and spaces
        // are ignored; i3 was accepted and i4 revoked; i5 matches a linked partner's email
        // regardless of case; i6 is dismissed by its key. That leaves i2 and i7.
        val visible = visiblePendingPartnerInvites(invites, linked, setOf("s1:i6"))
        assertEquals(listOf("i2", "i7"), visible.map { it.id })
        // With a blank subject, the key is the trimmed id alone.
        assertEquals("i9", dismissedInviteKey(invite(" i9", "", "").copy(subjectId = " ")))
    }

    @Test fun selfLinkNagNeedsASubjectAndNoSelfRecord() {
        // The nag needs a subject and both flags false; a blank subject also means no self record,
        // whatever the flags say.
        assertFalse(shouldNagSelfLink(null, false, false))
        assertTrue(shouldNagSelfLink("s1", false, false))
        assertFalse(shouldNagSelfLink("s1", true, false))
        assertFalse(shouldNagSelfLink("s1", false, true))
        assertFalse(selfPartnerRecordLinked(" ", true, true))
    }

    @Test fun guidedAccountabilityStateIsErrorOnlyWhenBothLoadsFail() {
        assertEquals(GuidedRemoteDataState.Loading, guidedAccountabilityRemoteDataState(false, true, true, true))
        assertEquals(GuidedRemoteDataState.Error, guidedAccountabilityRemoteDataState(false, false, true, true))
        assertEquals(GuidedRemoteDataState.Ready, guidedAccountabilityRemoteDataState(false, false, true, false))
    }

    @Test fun groupJoinRefusesABadBucketOrAliasBeforeAnyRequest() {
        // The transport throws if it is called, so the alias check and the group check both refuse
        // before any request.
        val groups = GroupAccountabilityApi { error("no request expected") }
        assertEquals(GroupAccountabilityResult.Err("Choose an anonymous alias from 2 to 40 characters."), groups.join("http://localhost", "t", "s", "female", "ann@x"))
        assertEquals(GroupAccountabilityResult.Err("Choose a same-gender group."), groups.join("http://localhost", "t", "s", "other", "Ann"))
    }
}
