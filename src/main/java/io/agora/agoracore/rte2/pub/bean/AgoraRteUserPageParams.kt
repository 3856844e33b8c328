/*
 * Holds a paged user query: optional role filter, page index defaulting to 1, and page size
 * defaulting to 10.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteUserPageParams(var userRole: String? = null,
                                  var pageIndex: Int = 1,
                                  var pageSize: Int? = 10)
