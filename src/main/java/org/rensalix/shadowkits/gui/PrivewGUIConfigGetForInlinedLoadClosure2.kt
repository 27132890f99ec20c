package org.rensalix.shadowkits.gui

import com.google.gson.reflect.TypeToken

class PrivewGUIConfigGetForInlinedLoadClosure2 :
    TypeToken<PrivewGUIConfig.PerKitPreviewConfig>()
