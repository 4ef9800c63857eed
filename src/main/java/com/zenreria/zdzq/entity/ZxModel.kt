package com.zenreria.zdzq.entity

import java.io.Serializable

//模板；content 是 Glide 加载的图（路径或网址），随 intent 传递
data class ZxModel(val content: String) : Serializable
