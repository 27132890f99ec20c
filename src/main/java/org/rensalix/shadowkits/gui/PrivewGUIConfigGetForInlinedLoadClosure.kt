package org.rensalix.shadowkits.gui

import com.google.gson.reflect.TypeToken

class PrivewGUIConfigGetForInlinedLoadClosure :
    TypeToken<PrivewGUIConfig.PerKitPreviewConfig>()
