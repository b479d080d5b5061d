/*
 * Holds the string keys under which screens store and read values. Each key is a plain val in the
 * companion object, read as ExtraKeyStrings.DOCUMENT_ID. Writer and reader must use the same
 * constant, since only the value matters: DOCUMENT_ID is "doc_id", not "DOCUMENT_ID".
 */
package com.dallero.blackboard.utilities

class ExtraKeyStrings {
    companion object {
        val CURRENT_IMAGE = "CURRENT_IMAGE"
        val DOCUMENT_ID = "doc_id"
        val FOLDER_ID = "folder_id"
        val IMAGE_PATH = "image_path"
        val FROM_INBOX = "from_inbox"
        val PAGE_ID = "page_id"

        val BASE_IMAGE = "base_image"
        val DRAWING_IMAGE = "drawing_image"
        val COMBINED_IMAGE = "combined_image"
        val ENHANCE_LEVEL = "enhance_level"
        val POSITION = "position"
        val INK_PATH = "INK_PATH"

        val PASSCODE_TYPE = "passscode_type"

        //search
        val DOC_QUERY = "doc_query"
        /**
         * Used together with DOC_QUERY for search.
         */
        val QUERY_TITLE = "query_title"

        val USER_INITIATED_CONNECTION = "user_initiated"
    }
}
