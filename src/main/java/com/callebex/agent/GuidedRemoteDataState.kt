/*
 * Four plain states for loading remote data, with no attached behavior.
 */
package com.callebex.agent

enum class GuidedRemoteDataState { NotRequested, Loading, Ready, Error }
