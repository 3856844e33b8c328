/*
 * Tracks the users and streams of one scene, each stored in a list and in a map so they can be
 * looked up in either form. Users are keyed by user id. Streams are grouped per owner user id, in
 * lists that live alongside a flat stream list. Add methods replace an equal entry in place and
 * append otherwise. Remove methods also strip entries that match by id. The getters hand out the
 * live concurrent collections themselves, so callers see later changes.
 */
package io.agora.agoracore.rte2.utils

import android.text.TextUtils

import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class AgoraUserStreamData {

    private val TAG = "AgoraUserStreamData"

    private val _usersMap: ConcurrentHashMap<String, AgoraRteUserInfo> =
        ConcurrentHashMap<String, AgoraRteUserInfo>()
    /**
     * Must be kept consistent with _usersMap by addUserInfo and removeUserInfo, or rebuilt with
     * updateUserListForMap.
     */
    private val _userList: CopyOnWriteArrayList<AgoraRteUserInfo> =
        CopyOnWriteArrayList<AgoraRteUserInfo>()

    private val _streamList: CopyOnWriteArrayList<AgoraRteStreamInfo> =
        CopyOnWriteArrayList<AgoraRteStreamInfo>()
    /**
     * Maps an owner user id to that user's streams. An entry is removed once its list becomes
     * empty.
     */
    private val _streamsMap: ConcurrentHashMap<String, CopyOnWriteArrayList<AgoraRteStreamInfo>> =
        ConcurrentHashMap<String, CopyOnWriteArrayList<AgoraRteStreamInfo>>()

    /**
     * Backed by an AtomicBoolean so reads and writes from different threads see the latest value.
     * clear() does not reset it.
     */
    private val additionalSyncStateFlag = AtomicBoolean(false)
    var additionalSyncState: Boolean
        get() = additionalSyncStateFlag.get()
        set(value) = additionalSyncStateFlag.set(value)

    /**
     * 当前频道内的用户列表数据
     */
    fun getUserMap(): Map<String, AgoraRteUserInfo> {
        return _usersMap
    }

    /**
     * 当前频道内的用户列表数据
     */
    fun getUserList(): List<AgoraRteUserInfo> {
        return _userList
    }

    /**
     * 当前频道内的Stream 信息
     */
    fun getStreamList(): List<AgoraRteStreamInfo> {
        return _streamList
    }

    /**
     * 当前频道内的Stream 信息
     */
    fun getStreamMap(): Map<String, List<AgoraRteStreamInfo>> {
        return _streamsMap
    }

    fun getUserInfo(userId: String): AgoraRteUserInfo? {
        return _usersMap[userId]
    }

    fun getUserInfoById(userId: String): AgoraRteUserInfo? {
        // Scans the whole list without stopping early, so if several entries share the id, the
        // last one wins.
        var userInfo: AgoraRteUserInfo? = null
        for (info in _userList) {
            if (info.userId == userId) {
                userInfo = info
            }
        }
        return userInfo
    }

    fun addUserInfo(user: AgoraRteUserInfo) {
        //1、处理map
        _usersMap[user.userId] = user

        //2、处理list
        if (_userList.contains(user)) {
            val index = _userList.indexOf(user)
            _userList[index] = user
        } else {
            _userList.add(user)
        }
    }

    fun updateUserListForMap() {
        // The list is briefly empty between clear and addAll, and its order follows the map's
        // iteration order, not insertion order.
        _userList.clear()
        _userList.addAll(_usersMap.values)
    }

    /***
     * 注意有返回值：true 表示已经有，false 表示 无
     *
     * @param stream
     */

    @Synchronized
    fun addStreamInfo(stream: AgoraRteStreamInfo): Boolean {
        //1、处理大的list
        var isExistStream = false
        // Example: the first add of stream S owned by user u appends S here, creates u's list [S]
        // below, and returns false. Adding S again replaces both entries in place and returns
        // true.
        if (_streamList.contains(stream)) {
            isExistStream = true
            val index = _streamList.indexOf(stream)
            _streamList[index] = stream
        } else {
            _streamList.add(stream)
        }


        //2、修改或添加，处理map
        val userId = stream.owner?.userId
        // A stream with no owner id is kept in the flat list only, with no per-user entry.
        if (TextUtils.isEmpty(userId)) {
            LogX.e(TAG, "addStreamInfo userId is null")
            return isExistStream
        }

        var streamList = _streamsMap[userId]
        if (streamList == null) {
            streamList = CopyOnWriteArrayList<AgoraRteStreamInfo>()
            streamList.add(stream)
        } else {
            if (streamList.contains(stream)) {
                isExistStream = true
                val index = streamList.indexOf(stream)
                streamList[index] = stream
            } else {
                streamList.add(stream)
            }
        }

        // TextUtils.isEmpty has no Kotlin contract, so userId is not smart-cast to non-null. This
        // check is what lets it be used as a map key.
        if (userId != null) {
            _streamsMap[userId] = streamList
        }

        return isExistStream
    }

    fun isExist(streamId: String): Boolean {
        // Matches on streamId alone, unlike addStreamInfo, which uses stream equality.
        for (info in _streamList) {
            if (info.streamId == streamId) {
                return true
            }
        }
        return false
    }

    fun getStreamInfo(streamId: String): AgoraRteStreamInfo? {
        return _streamList.firstOrNull { it.streamId == streamId }
    }

    fun getStreamInfos(userId: String): List<AgoraRteStreamInfo>? {
        return _streamsMap[userId]
    }

    fun removeUserInfo(user: AgoraRteUserInfo) {
        //1、处理map
        _usersMap.remove(user.userId)
        //2、处理list
        _userList.remove(user)
        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing during the loop cannot
        // throw ConcurrentModificationException. This also removes entries with the same id that
        // are not equal to user.
        for (info in _userList) {
            if (info.userId == user.userId) {
                _userList.remove(info)
            }
        }
    }

    @Synchronized
    fun removeStreamInfo(stream: AgoraRteStreamInfo) {
        //1、处理大的list
        _streamList.remove(stream)

        //2、处理map
        val userId = stream.owner?.userId
        if (TextUtils.isEmpty(userId)) {
            LogX.e(TAG, "removeStreamInfo userId is null")
            return
        }

        val streamList = _streamsMap[userId]
        if (streamList != null) {
            // Removes every stream in the owner's list that has the same streamId, even if it is
            // not equal to the given stream.
            for (info in streamList) {
                if (info.streamId == stream.streamId) {
                    _streamsMap[userId]?.remove(info)
                }
            }
        }


        // Dropping empty lists makes getStreamInfos return null, not an empty list, for a user
        // with no streams.
        if (_streamsMap[userId]?.isEmpty() == true) {
            _streamsMap.remove(userId)
        }
    }

    fun clear() {
        _usersMap.clear()
        _userList.clear()
        _streamList.clear()
        _streamsMap.clear()
    }

}
