/* Part of the stand-in for the cn.hzw.doodle library: see DoodleView.kt. */
package cn.hzw.doodle.core

/**
 * The library's IDoodle declares the drawing methods; here it is empty.
 */
interface IDoodle
