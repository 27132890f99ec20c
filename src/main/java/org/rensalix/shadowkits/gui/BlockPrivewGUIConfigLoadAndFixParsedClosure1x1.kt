package org.rensalix.shadowkits.gui

import com.google.gson.reflect.TypeToken

/** Gson type token for PerKitBlockPreviewConfig. */
class BlockPrivewGUIConfigLoadAndFixParsedClosure1x1 internal constructor() :
    TypeToken<BlockPrivewGUIConfig.PerKitBlockPreviewConfig>()
