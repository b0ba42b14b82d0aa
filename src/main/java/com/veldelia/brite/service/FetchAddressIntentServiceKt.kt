package com.veldelia.brite.service

// TODO: Rename actions, choose action names that describe tasks that this
// IntentService can perform, e.g. ACTION_FETCH_NEW_ITEMS
private const val ACTION_FOO = "com.example.demo.receiver.action.FOO"
/**
 * These keys are private to this file, so no other file can refer to them.
 */
private const val ACTION_BAZ = "com.example.demo.receiver.action.BAZ"

// TODO: Rename parameters
private const val EXTRA_PARAM1 = "com.example.demo.receiver.extra.PARAM1"
private const val EXTRA_PARAM2 = "com.example.demo.receiver.extra.PARAM2"
