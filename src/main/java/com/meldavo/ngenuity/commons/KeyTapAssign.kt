/*
 * Builds touch-control command bytes and reads action-to-key-tap assignments from a touch control
 * profile. On the Sync tab one shared earbud assignment serves both sides. Any other tab reads the
 * left and right assignments separately.
 */
package com.meldavo.ngenuity.commons

import com.meldavo.ngenuity.models.ActionType
import com.meldavo.ngenuity.models.ChannelKeyAssign
import com.meldavo.ngenuity.models.ChannelTab
import com.meldavo.ngenuity.models.CustomCommands
import com.meldavo.ngenuity.models.KeyTap
import com.meldavo.ngenuity.models.TouchControlProfile

object KeyTapAssign {

    fun combineActionKeyCMD(actionType: ActionType, leftKeyTap: KeyTap, rightKeyTap: KeyTap): ByteArray {
        // The command is the SendTouchControl buffer followed by three bytes in order: action,
        // left tap, right tap.
        return CustomCommands.SendTouchControl.buffer.plus(byteArrayOf(actionType.byteCMD, leftKeyTap.byteCMD, rightKeyTap.byteCMD))
    }

    fun combineActionMaps(earBud: ChannelKeyAssign): Map<ActionType, KeyTap> {
        // Map plus keeps one entry per action; when an action appears in more than one map, the
        // later map's key tap wins.
        return earBud.general + earBud.inComing + earBud.duringCall
    }

    /**
     * Returns the target profile's actions first, then appends each previous-only action once, so
     * an action in both appears a single time.
     */
    fun getUnionActions(previousConfigs: TouchControlProfile, targetConfigs: TouchControlProfile): ArrayList<ActionType> {
        val previousActions = getChannelTabActions(previousConfigs)
        val targetActions = getChannelTabActions(targetConfigs)

        for(action in previousActions) {
            if(!targetActions.contains(action))
                targetActions.add(action)
        }
        return targetActions
    }

    private fun getChannelTabActions(configs: TouchControlProfile): ArrayList<ActionType> {
        val actionMap: Map<ActionType, KeyTap>
        val keyActions: ArrayList<ActionType>
        if(configs.currentTab == ChannelTab.Sync) {
            actionMap= KeyTapAssign.combineActionMaps(configs.syncEarBud)
            keyActions = arrayListOf()
            for(entry in actionMap.entries) {
                keyActions.add(entry.key)
            }

        } else{ //Left or Right tab
            // Merging the left and right maps keeps each action once, so the list has no duplicate
            // actions even when both sides assign the same one.
            actionMap = KeyTapAssign.combineActionMaps(configs.leftEarBud) + KeyTapAssign.combineActionMaps(configs.rightEarBud)
            keyActions = arrayListOf()
            for(entry in actionMap.entries) {
                keyActions.add(entry.key)
            }
        }
        return keyActions
    }

    fun getLeftRightActions(configs: TouchControlProfile): Pair<Map<ActionType, KeyTap>, Map<ActionType, KeyTap>> {
        val actionMaps: Pair<Map<ActionType, KeyTap>, Map<ActionType, KeyTap>>
        if(configs.currentTab == ChannelTab.Sync) {
            val actionMap = KeyTapAssign.combineActionMaps(configs.syncEarBud)
            actionMaps = Pair(actionMap, actionMap)
        } else{ //Left or Right tab
            val leftMap = KeyTapAssign.combineActionMaps(configs.leftEarBud)
            val rightMap = KeyTapAssign.combineActionMaps(configs.rightEarBud)
            actionMaps = Pair(leftMap, rightMap)
        }
        return actionMaps
    }

    fun getAssignedKey(action: ActionType, maps: Map<ActionType, KeyTap>): KeyTap? {
        // An action missing from the map yields KeyTap.Ignore rather than null.
        return if(maps.containsKey(action)) maps[action] else KeyTap.Ignore
    }
}
