package com.callebex.agent

/**
 * Each constant names one action an issue can prompt the user to take.
 */
enum class IssueAction {
    FixAccountSubjectMismatch,
    BillingStatus,
    EnableVpn,
    OpenAlwaysOn,
    RequestBattery,
    RequestNotifications,
    DeviceAdmin,
    WorkaroundApps,
    LoadScripture,
    OpenQuestionnaire,
    OpenMessages,
    OpenPartners,
    OpenMyRecord,
}
