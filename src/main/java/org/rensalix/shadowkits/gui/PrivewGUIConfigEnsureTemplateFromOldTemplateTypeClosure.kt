package org.rensalix.shadowkits.gui

import com.google.gson.reflect.TypeToken

internal class PrivewGUIConfigEnsureTemplateFromOldTemplateTypeClosure :
    TypeToken<PrivewGUIConfig.OldPreviewMenuConfig>()
