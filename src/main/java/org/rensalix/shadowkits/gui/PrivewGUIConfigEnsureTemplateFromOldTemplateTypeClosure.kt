package org.rensalix.shadowkits.gui

import com.google.gson.reflect.TypeToken

class PrivewGUIConfigEnsureTemplateFromOldTemplateTypeClosure :
    TypeToken<PrivewGUIConfig.OldPreviewMenuConfig>()
