package com.callebex.agent

import com.callebex.stubs.StubApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PartnerRulesTest {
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
        val visible = visiblePendingPartnerInvites(invites, linked, setOf("s1:i6"))
        assertEquals(listOf("i2", "i7"), visible.map { it.id })
        assertEquals("i9", dismissedInviteKey(invite(" i9", "", "").copy(subjectId = " ")))
    }

    @Test fun selfLinkNagNeedsASubjectAndNoSelfRecord() {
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

    @Test fun groupsAreSameSexAdultOnlyAndInvitesAreNotSelfAccepted() {
        StubApiServer().start().use { server ->
            val base = server.baseUrl
            val groups = GroupAccountabilityApi()
            val relationships = RelationshipApi()
            val ann = server.createAccount("ann@example.org", "ann password", "Ann")
            val token = (AuthApi().login(base, "ann@example.org", "ann password") as AuthResult.Ok).value.token
            val sid = ann.subjectId
            assertEquals(GroupAccountabilityResult.Err("Finish group assignment at setup first."), groups.join(base, token, sid, "female", "Ann"))
            val assigned = groups.assignAtSetup(base, token, sid, "female", "1990-01-01") as GroupAssignmentResult.Assigned
            assertEquals("female", assigned.status.genderBucket)
            assertEquals(GroupAccountabilityResult.Err("Groups are same-sex only."), groups.join(base, token, sid, "male", "Ann"))
            assertEquals(GroupAccountabilityResult.Err("Choose an anonymous alias from 2 to 40 characters."), groups.join(base, token, sid, "female", "ann@x"))
            assertEquals(GroupAccountabilityResult.Err("Join a group first."), groups.shareCheckin(base, token, sid, "2026-01-01"))
            assertEquals(GroupAssignmentResult.MinorRequiresGuardian, groups.assignAtSetup(base, token, sid, "female", "2020-01-01"))
            assertTrue((groups.status(base, token, sid) as GroupAccountabilityResult.Ok).value.guardianRequired)
            val own = (relationships.createInvite(base, token, sid, "bea@example.org", "Bea") as RelationshipResult.Ok).value
            assertEquals("You cannot accept your own invite.", acceptInviteOnWeb(server, token, own.inviteUrl!!))
            assertEquals(RelationshipResult.Err("account is not the requested subject"), relationships.invites(base, token, "subj-other"))
        }
    }
}
