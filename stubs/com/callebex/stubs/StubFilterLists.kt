package com.callebex.stubs

/** Endpoints of the stub API server for this part of the app (see [StubApiServer]). */
internal fun StubApiServer.installFilterLists() {
}
