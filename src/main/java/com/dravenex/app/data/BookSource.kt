/*
 * Study books the app offers, grouped by subject. Each entry ties a resource name and file
 * extension to a StudySubject. displayName and subtitle map every entry to Chinese labels through
 * `when` blocks that have no else branch. The companion filters entries by subject and picks each
 * subject's starting book.
 */
package com.dravenex.app.data

import kotlinx.serialization.Serializable

/**
 * 学习书籍来源 —— 英语走词汇书，语文走识字/词语/成语书。
 */
@Serializable
enum class BookSource(
    val resourceName: String,
    val resourceExt: String,
    val subject: StudySubject
) {
    // ===== 英语 =====
    JUNIOR("junior-dict", "txt", StudySubject.ENGLISH),       // 初中词汇
    /**
     * Only JUNIOR uses the txt extension; every other entry, GAOKAO included, is json.
     */
    GAOKAO("gaokao3500", "json", StudySubject.ENGLISH),

    // ===== 语文 =====
    PRIMARY_CHARS("primary-chars", "json", StudySubject.CHINESE),
    PRIMARY_WORDS("primary-words", "json", StudySubject.CHINESE),
    PRIMARY_IDIOMS("primary-idioms", "json", StudySubject.CHINESE),
    JUNIOR_CHARS("junior-chars", "json", StudySubject.CHINESE),
    JUNIOR_WORDS("junior-words", "json", StudySubject.CHINESE),
    JUNIOR_IDIOMS("junior-idioms", "json", StudySubject.CHINESE),
    SENIOR_CHARS("senior-chars", "json", StudySubject.CHINESE),
    SENIOR_WORDS("senior-words", "json", StudySubject.CHINESE),
    SENIOR_IDIOMS("senior-idioms", "json", StudySubject.CHINESE);

    /**
     * Because this `when` has no else branch, a new entry will not compile until it gets a label
     * here and in subtitle.
     */
    val displayName: String
        get() = when (this) {
            JUNIOR -> "初中词汇"
            GAOKAO -> "高考词汇"
            PRIMARY_CHARS -> "小学·字"
            PRIMARY_WORDS -> "小学·词"
            PRIMARY_IDIOMS -> "小学·成语"
            JUNIOR_CHARS -> "初中·字"
            JUNIOR_WORDS -> "初中·词"
            JUNIOR_IDIOMS -> "初中·成语"
            SENIOR_CHARS -> "高中·字"
            SENIOR_WORDS -> "高中·词"
            SENIOR_IDIOMS -> "高中·成语"
        }

    val subtitle: String
        get() = when (this) {
            JUNIOR -> "中考核心 · 约 1600 词"
            GAOKAO -> "考纲 3500 · 高中进阶"
            PRIMARY_CHARS -> "课标常用字 · 听音默字"
            PRIMARY_WORDS -> "小学核心词语"
            PRIMARY_IDIOMS -> "小学常见成语"
            JUNIOR_CHARS -> "初中常用字"
            JUNIOR_WORDS -> "初中核心词语"
            JUNIOR_IDIOMS -> "初中成语积累"
            SENIOR_CHARS -> "文言常用字"
            SENIOR_WORDS -> "高中核心词语"
            SENIOR_IDIOMS -> "文言名句与成语"
        }

    companion object {
        /**
         * Results keep declaration order, so ENGLISH gives [JUNIOR, GAOKAO] and CHINESE gives the
         * nine entries from PRIMARY_CHARS through SENIOR_IDIOMS.
         */
        fun forSubject(subject: StudySubject): List<BookSource> =
            entries.filter { it.subject == subject }

        /**
         * Each default is the first entry that forSubject returns for that subject.
         */
        fun defaultFor(subject: StudySubject): BookSource = when (subject) {
            StudySubject.ENGLISH -> JUNIOR
            StudySubject.CHINESE -> PRIMARY_CHARS
        }
    }
}
