package com.jetbrains.toolbox

suspend fun ItemInstaller.AppRunAllCoroutine(target: ToolboxContext) = forEachListener(NotifyApplicationWithStateCoroutine(target))
