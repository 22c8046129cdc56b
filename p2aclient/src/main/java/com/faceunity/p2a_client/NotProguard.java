package com.faceunity.p2a_client;

/**
 * 标记不被 ProGuard 混淆的类、方法或字段
 */
public @interface NotProguard {
}
