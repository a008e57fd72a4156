/*
 * Checks three KeyTapAssign helpers against one fixed touch profile: the command bytes for one
 * action, the left and right maps chosen by the current tab, and the ordered union of actions
 * across two profiles. configs builds every profile from the same three ChannelKeyAssign fields,
 * so the compared profiles differ only in their tab.
 */
package com.meldavo.ngenuity.commons

import com.meldavo.ngenuity.models.ActionType.AnswerCall
import com.meldavo.ngenuity.models.ActionType.EndCall
import com.meldavo.ngenuity.models.ActionType.NextTrack
import com.meldavo.ngenuity.models.ActionType.PlayPause
import com.meldavo.ngenuity.models.ActionType.VolumeMute
import com.meldavo.ngenuity.models.ActionType.VolumeUp
import com.meldavo.ngenuity.models.ChannelKeyAssign
import com.meldavo.ngenuity.models.ChannelTab
import com.meldavo.ngenuity.models.CustomCommands
import com.meldavo.ngenuity.models.KeyTap.DoubleTap
import com.meldavo.ngenuity.models.KeyTap.Hold
import com.meldavo.ngenuity.models.KeyTap.Ignore
import com.meldavo.ngenuity.models.KeyTap.SingleTap
import com.meldavo.ngenuity.models.TouchControlProfile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyTapAssignTest {
    /**
     * AnswerCall is in both the first map (Hold) and the second map (SingleTap); the Sync
     * expectation keeps SingleTap, so when the maps are merged a later map wins.
     */
    private val sync = ChannelKeyAssign(mutableMapOf(PlayPause to SingleTap, AnswerCall to Hold),
        mutableMapOf(AnswerCall to SingleTap), mutableMapOf(EndCall to DoubleTap))
    private val left = ChannelKeyAssign(mutableMapOf(NextTrack to Hold, PlayPause to Hold), mutableMapOf(), mutableMapOf())
    private val right = ChannelKeyAssign(mutableMapOf(VolumeUp to Hold), mutableMapOf(), mutableMapOf())
    private fun configs(tab: ChannelTab) = TouchControlProfile(true, tab, sync, left, right)

    @Test
    fun commandIsActionThenLeftTapThenRightTap() {
        // The three bytes after the command buffer are the action byte, then the left tap byte,
        // then the right tap byte.
        assertArrayEquals(CustomCommands.SendTouchControl.buffer + byteArrayOf(10, 4, 0),
            KeyTapAssign.combineActionKeyCMD(VolumeMute, Hold, Ignore))
    }

    @Test
    fun leftAndRightMapsFollowTheTab() {
        val syncMap = mapOf(PlayPause to SingleTap, AnswerCall to SingleTap, EndCall to DoubleTap)
        // In the Sync tab both sides get the same merged sync map.
        assertEquals(syncMap to syncMap, KeyTapAssign.getLeftRightActions(configs(ChannelTab.Sync)))
        val separate = mapOf(NextTrack to Hold, PlayPause to Hold) to mapOf(VolumeUp to Hold)
        // In the Left tab each side gets its own merged map instead.
        assertEquals(separate, KeyTapAssign.getLeftRightActions(configs(ChannelTab.Left)))
    }

    @Test
    fun unionIsTheTargetActionsThenThePreviousOnlyOnes() {
        // The Sync profile (second argument) is the target, so its actions come first: PlayPause,
        // AnswerCall, EndCall. From the Left-tab profile only NextTrack and VolumeUp are added,
        // because PlayPause is already there.
        assertEquals(listOf(PlayPause, AnswerCall, EndCall, NextTrack, VolumeUp),
            KeyTapAssign.getUnionActions(configs(ChannelTab.Left), configs(ChannelTab.Sync)))
    }
}
