package org.rensalix.shadowkits.gui

import com.google.gson.reflect.TypeToken

/* Gson type token for OldBlockPreviewConfig. */
internal class BlockPrivewGUIConfigGetForOldCfgClosure1x1 internal constructor() :
    TypeToken<BlockPrivewGUIConfig.OldBlockPreviewConfig>()
