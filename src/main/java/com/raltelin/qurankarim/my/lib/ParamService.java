/*
 * Maps a surah number to display data: its Latin name, a numbered label, its Arabic name, a
 * translated meaning and its ayah count. It also maps a surah and ayah pair to its juz, a reciter
 * key to a display name and a list position to a translator label. Every per-surah table lists
 * surahs from 114 down to 1, so each lookup reads index 114 - suraNo. The methods keep no state
 * between calls and can be called in any order. The two static ints are shared class-wide, but no
 * method here reads or writes them.
 */
package com.raltelin.qurankarim.my.lib;

/**
 * Stateless apart from the two static fields, so any instance gives the same answers. Each lookup
 * method builds its local array again on every call rather than caching it.
 */
public class ParamService {

    /**
     * Static, so one value is shared by every instance and every caller that reads or assigns it;
     * nothing in this class sets it, so it starts at 0 until code elsewhere writes it.
     */
    public static int ayaPara;
    public static int suraPara;

    /**
     * Returns the transliterated name for suraNo in 1..114. Example: suraNo 1 reads index 113, the
     * last entry, and suraNo 114 reads index 0. Any value outside 0..114 gives an index outside
     * 0..113 and throws ArrayIndexOutOfBoundsException.
     */
    public String getSurahName(int suraNo) {
        // Zero is caught before indexing because 114 - 0 = 114 is one past the end of the table;
        // it returns a placeholder string instead of throwing.
        if (suraNo == 0) {
            return "Not Defined";
        }
        // Entries run from surah 114 down to surah 1, and that order is what makes the reversed
        // index in the return line correct. Inserting or removing an entry shifts every later
        // surah's name.
        String surahName[] = {
                "An-Naas",
                "Al-Falaq",
                "Al-Ikhlas",
                "Al-Masad",
                "An-Nasr",
                "Al-Kafirun",
                "Al-Kausar",
                "Al-Ma'un",
                "Quraisy",
                "Al-Fil",
                "Al-Humazah",
                "Al-'Asr",
                "At-Takathur",
                "Al-Qari'ah",
                "Al-'Aadiyat",
                "Az-Zalzalah",
                "Al-Baiyinah",
                "Al-Qadr",
                "Al-'Alaq",
                "At-Tin",
                "Al-Insyirah",
                "Adh-Dhuha",
                "Al-Lail",
                "Asy-Syams",
                "Al-Balad",
                "Al-Fajr",
                "Al-Ghaasyiah",
                "At-A'laa",
                "At-Taariq",
                "Al-Buruj",
                "Al-Insyiqaaq",
                "Al-Mutaffifiin",
                "Al-Infitar",
                "At-Takwiir",
                "'Abasa",
                "An-Naazi'aat",
                "An-Naba'",
                "Al-Mursalat",
                "Al-Insaan",
                "Al-Qiyaamah",
                "Al-Muddathir",
                "Al-Muzzammil",
                "Al-Jinn",
                "Nuh",
                "Al-Ma'arij",
                "Al-Haaqqah",
                "Al-Qalam",
                "Al-Mulk",
                "At-Tahrim",
                "At-Talaq",
                "At-Taghabun",
                "Al-Munafiquun",
                "Al-Jumu'ah",
                "As-Saff",
                "Al-Mumtahanah",
                "Al-Hasyr",
                "Al-Mujadilah",
                "Al-Hadid",
                "Al-Waqi'ah",
                "Ar-Rahman",
                "Al-Qamar",
                "An-Najm",
                "At-Tur",
                "Adz-Dzariyat",
                "Qaaf",
                "Al-Hujurat",
                "Al-Fath",
                "Muhammad",
                "Al-Ahqaaf",
                "Al-Jatsiyah",
                "Ad-Dukhaan",
                "Az-Zukhruf",
                "Asy-Syuraa",
                "Fussilat",
                "Gafir",
                "Az-Zumar",
                "Saad",
                "As-Saaffat",
                "Yaasin",
                "Faatir",
                "Saba'",
                "Al-Ahzab",
                "As-Sajdah",
                "Luqman",
                "Ar-Rum",
                "Al-Ankabut",
                "Al-Qasas",
                "An-Naml",
                "Asy-Syu'araa",
                "Al-Furqaan",
                "An-Nuur",
                "Al-Mu'minun",
                "Al-Hajj",
                "Al-Anbiyaa",
                "Taahaa",
                "Maryam",
                "Al-Kahf",
                "Al-Israa'",
                "An-Nahl",
                "Al-Hijr",
                "Ibrahim",
                "Ar-Ra'd",
                "Yusuf",
                "Hud",
                "Yunus",
                "At-Taubah",
                "Al-Anfal",
                "Al-A'raaf",
                "Al-An'aam",
                "Al-Maa'idah",
                "An-Nisaa'",
                "Ali'Imran",
                "Al-Baqarah",
                "Al-Fatihah"
        };
        // Converts the 1-based surah number to the reversed array position, e.g. suraNo 2 gives
        // index 112.
        return surahName[114 - suraNo];
    }

    /**
     * Same lookup as getSurahName, but each entry carries its surah number as a prefix for tab
     * labels. Example: suraNo 3 reads index 111 and returns the label starting with "3. ".
     */
    public String getTabSurahName(int suraNo) {
        // Guards the one value, 0, that would land exactly one past the end of the array; other
        // out-of-range inputs still throw ArrayIndexOutOfBoundsException.
        if (suraNo == 0) {
            return "Not Defined";
        }
        // The numeric prefix is written into each string, not computed, so it must agree with the
        // entry's position: position i holds the label for surah 114 - i.
        String tabsurahName[] = {
                "114. An-Naas",
                "113. Al-Falaq",
                "112. Al-Ikhlas",
                "111. Al-Masad",
                "110. An-Nasr",
                "109. Al-Kafirun",
                "108. Al-Kausar",
                "107. Al-Ma'un",
                "106. Quraisy",
                "105. Al-Fil",
                "104. Al-Humazah",
                "103. Al-'Asr",
                "102. At-Takathur",
                "101. Al-Qari'ah",
                "100. Al-'Aadiyat",
                "99. Az-Zalzalah",
                "98. Al-Baiyinah",
                "97. Al-Qadr",
                "96. Al-'Alaq",
                "95. At-Tin",
                "94. Al-Insyirah",
                "93. Adh-Dhuha",
                "92. Al-Lail",
                "91. Asy-Syams",
                "90. Al-Balad",
                "89. Al-Fajr",
                "88. Al-Ghaasyiah",
                "87. At-A'laa",
                "86. At-Taariq",
                "85. Al-Buruj",
                "84. Al-Insyiqaaq",
                "83. Al-Mutaffifiin",
                "82. Al-Infitar",
                "81. At-Takwiir",
                "80. 'Abasa",
                "79. An-Naazi'aat",
                "78. An-Naba'",
                "77. Al-Mursalat",
                "76. Al-Insaan",
                "75. Al-Qiyaamah",
                "74. Al-Muddathir",
                "73. Al-Muzzammil",
                "72. Al-Jinn",
                "71. Nuh",
                "70. Al-Ma'arij",
                "69. Al-Haaqqah",
                "68. Al-Qalam",
                "67. Al-Mulk",
                "66. At-Tahrim",
                "65. At-Talaq",
                "64. At-Taghabun",
                "63. Al-Munafiquun",
                "62. Al-Jumu'ah",
                "61. As-Saff",
                "60. Al-Mumtahanah",
                "59. Al-Hasyr",
                "58. Al-Mujadilah",
                "57. Al-Hadid",
                "56. Al-Waqi'ah",
                "55. Ar-Rahman",
                "54. Al-Qamar",
                "53. An-Najm",
                "52. At-Tur",
                "51. Adz-Dzariyat",
                "50. Qaaf",
                "49. Al-Hujurat",
                "48. Al-Fath",
                "47. Muhammad",
                "46. Al-Ahqaaf",
                "45. Al-Jatsiyah",
                "44. Ad-Dukhaan",
                "43. Az-Zukhruf",
                "42. Asy-Syuraa",
                "41. Fussilat",
                "40. Gafir",
                "39. Az-Zumar",
                "38. Saad",
                "37. As-Saaffat",
                "36. Yaasin",
                "35. Faatir",
                "34. Saba'",
                "33. Al-Ahzab",
                "32. As-Sajdah",
                "31. Luqman",
                "30. Ar-Rum",
                "29. Al-Ankabut",
                "28. Al-Qasas",
                "27. An-Naml",
                "26. Asy-Syu'araa",
                "25. Al-Furqaan",
                "24. An-Nuur",
                "23. Al-Mu'minun",
                "22. Al-Hajj",
                "21. Al-Anbiyaa",
                "20. Taahaa",
                "19. Maryam",
                "18. Al-Kahf",
                "17. Al-Israa'",
                "16. An-Nahl",
                "15. Al-Hijr",
                "14. Ibrahim",
                "13. Ar-Ra'd",
                "12. Yusuf",
                "11. Hud",
                "10. Yunus",
                "9. At-Taubah",
                "8. Al-Anfal",
                "7. Al-A'raaf",
                "6. Al-An'aam",
                "5. Al-Maa'idah",
                "4. An-Nisaa'",
                "3. Ali'Imran",
                "2. Al-Baqarah",
                "1. Al-Fatihah"
        };
        // Same reversed indexing as the other tables: 114 maps to index 0 and 1 maps to index 113.
        return tabsurahName[114 - suraNo];
    }

    /**
     * Returns the Arabic name for suraNo using the same reversed order and the same zero guard as
     * the Latin-name lookup. Inputs below 0 or above 114 throw ArrayIndexOutOfBoundsException.
     */
    public String getArabicSurahName(int suraNo) {
        if (suraNo == 0) {
            return "Not Defined";
        }
        // Must keep exactly 114 entries in descending surah order so its positions match the other
        // tables for the same suraNo.
        String ArabicsurahName[] = {
                "النَّاس",
                "الفَلَق",
                "الإخلَاص",
                "المَسَد",
                "النَّصر",
                "الكافِرون",
                "الكَوثر",
                "المَاعُون",
                "قُرَيش",
                "الفِيل",
                "الهُمَزة",
                "العَصر",
                "التَّكاثُر",
                "القَارعَة",
                "العَاديَات",
                "الزَّلزَلة",
                "البَينَة",
                "القَدر",
                "العَلَق",
                "التِّين",
                "الشَّرح",
                "الضُّحى",
                "اللَّيل",
                "الشَّمس",
                "البَلَد",
                "الفَجر",
                "الغَاشِية",
                "الأعلى",
                "الطَّارق",
                "البُرُوج",
                "الانشِقَاق",
                "المُطَففين",
                "الانفِطَار",
                "التَّكوير",
                "عَبَسَ",
                "النَّازعَات",
                "النَّبَإ",
                "المُرسَلات",
                "الإنسَان",
                "القِيَامة",
                "المُدثر",
                "المُزمل",
                "الجِن",
                "نُوح",
                "المَعَارج",
                "الحَاقة",
                "القَلَم",
                "المُلك",
                "التَّحرِيم",
                "الطَّلَاق",
                "التغَابُن",
                "المُنَافِقُونَ",
                "الجُمعَة",
                "الصَّف",
                "المُمتَحنَة",
                "الحَشر",
                "المُجَادلة",
                "الحدِيد",
                "الوَاقِعة",
                "الرَّحمٰن",
                "القَمَر",
                "النَّجم",
                "الطُّور",
                "الذَّاريَات",
                "قٓ",
                "الحُجُرَات",
                "الفَتح",
                "مُحمد",
                "الأحقَاف",
                "الجاثِية",
                "الدُّخان",
                "الزُّخرُف",
                "الشُّوري",
                "فُصِّلَت",
                "غَافِر",
                "الزُّمَر",
                "صٓ",
                "الصَّافَات",
                "يسٓ",
                "فَاطِر",
                "سَبإ",
                "الأحزَاب",
                "السَّجدة",
                "لُقمَان",
                "الرُّوم",
                "العَنكبُوت",
                "القَصَص",
                "النَّمل",
                "الشعراء",
                "الفُرقَان",
                "النور",
                "المؤمنُون",
                "الحج",
                "الأنبيَاء",
                "طه",
                "مَريَم",
                "الكَهف",
                "الإسرَاء",
                "النَّحل",
                "الحِجر",
                "إبراهِيم",
                "الرَّعد",
                "يُوسُف",
                "هُود",
                "يُونس",
                "التوبَة",
                "الأنفَال",
                "الأعرَاف",
                "الأنعَام",
                "المَائدة",
                "النِّسَاء",
                "آل عِمران",
                "البَقَرَة",
                "الفَاتِحَة"
        };
        // For example, suraNo 114 returns entry 0 and suraNo 1 returns entry 113.
        return ArabicsurahName[114 - suraNo];
    }

    /**
     * Returns the translated meaning of the surah name, indexed like the other tables. The zero
     * guard returns a placeholder, and values outside 0..114 throw ArrayIndexOutOfBoundsException.
     */
    public String getSurahArti(int suraNo) {
        if (suraNo == 0) {
            return "Not Defined";
        }
        // Some meanings appear more than once, for surahs that share a meaning. This is harmless
        // because lookup is only by position, never by value, so no entry may be dropped as a
        // duplicate without shifting later surahs.
        String surahArti[] = {
                "Manusia",
                "Waktu Subuh",
                "Memurnikan Keesaan Allah",
                "Anyaman Tali",
                "Pertolongan",
                "Golongan Kafir",
                "Sungai Di Syurga",
                "Barangan Berguna",
                "Kaum Quraisy",
                "Gajah",
                "Pengumpat",
                "Masa",
                "Bermegah-megah",
                "Hari Yang Hingar Bingar",
                "Yang Berlari Kencang",
                "Kegoncangan",
                "Bukti yang Nyata",
                "Kemuliaan",
                "Segumpal Darah",
                "Buah Tin",
                "Melapangkan",
                "Pagi yang Cemerlang",
                "Malam",
                "Matahari",
                "Negeri",
                "Fajar",
                "Hari Pembalasan",
                "Yang Tertinggi",
                "Pengunjung Malam",
                "Gugusan Bintang",
                "Terbelah",
                "Golongan yang Curang",
                "Terbelah",
                "Menggulung",
                "Dia Bermasam Muka",
                "Malaikat yang Mencabut",
                "Berita Besar'",
                "Malaikat yang Diutus",
                "Manusia",
                "Hari Kebangkitan",
                "yang Berselubung",
                "yang Berselimut",
                "Jin",
                "Nabi Nuh a.s.",
                "Tempat-tempat Naik",
                "Hari Kiamat",
                "Pena",
                "Kerajaan",
                "Mengharamkan",
                "Talak",
                "Dinampakkan Kesalahan",
                "Golongan Munafik",
                "Hari Jumaat",
                "Barisan",
                "Perempuan yang Diuji",
                "Pengusiran",
                "Perempuan yang Merayu",
                "Besi",
                "Peristiwa yang Tidak Dapat Dielakkan",
                "Yang Maha Pemurah",
                "Bulan",
                "Bintang",
                "Bukit",
                "Angin yang Menerbangkan",
                "Qaaf",
                "Bilik-bilik",
                "Kemenangan",
                "Nabi Muhammad SAW",
                "Bukit-bukit Pasir",
                "Yang Berlutut",
                "Kabut",
                "Perhiasan Emas",
                "Permesyuaratan",
                "Dijelaskan",
                "yang Maha Pengampun",
                "Rombongan",
                "Saad",
                "Yang Teratur Berbaris",
                "Yaasin",
                "Pencipta",
                "Kaum Saba",
                "Golongan yang Bersekutu",
                "Sujud",
                "Luqman",
                "Bangsa Rom",
                "Labah-labah",
                "Cerita-cerita",
                "Semut",
                "Para Penyair",
                "Pembeza Kebenaran dan Kebatilan",
                "Cahaya",
                "Golongan Orang Beriman",
                "Haji",
                "Para Nabi",
                "TaaHaa",
                "Siti Maryam",
                "Gua",
                "Perjalanan Malam",
                "Lebah",
                "Kawasan Berbatu",
                "Nabi Ibrahim a.s",
                "Guruh",
                "Nabi Yusuf a.s",
                "Nabi Hud a.s",
                "Nabi Yunus a.s",
                "Pengampunan",
                "Rampasan Perang",
                "Tempat Tertinggi",
                "Binatang Ternak",
                "Hidangan",
                "Wanita",
                "Keluarga Imran",
                "Lembu Betina",
                "Pembukaan"
        };
        // suraNo 1 reads index 113, the final entry; suraNo 112 reads index 2.
        return surahArti[114 - suraNo];
    }

    /**
     * Returns the number of ayahs in suraNo, for suraNo in 1..114. Unlike the name lookups there
     * is no zero guard: suraNo 0 gives index 114, one past the end, and throws
     * ArrayIndexOutOfBoundsException, as does any other out-of-range value.
     */
    public int getAyaCount(int suraNo) {
        // Counts are stored from surah 114 down to surah 1. The first value is the count for 114
        // and the last is the count for 1.
        int ayaCount[] = {
                6,
                5,
                4,
                5,
                3,
                6,
                3,
                7,
                4,
                5,
                9,
                3,
                8,
                11,
                11,
                8,
                8,
                5,
                19,
                8,
                8,
                11,
                21,
                15,
                20,
                30,
                26,
                19,
                17,
                22,
                25,
                36,
                19,
                29,
                42,
                46,
                40,
                50,
                31,
                40,
                56,
                20,
                28,
                28,
                44,
                52,
                52,
                30,
                12,
                12,
                18,
                11,
                11,
                14,
                13,
                24,
                22,
                29,
                96,
                78,
                55,
                62,
                49,
                60,
                45,
                18,
                29,
                38,
                35,
                37,
                59,
                89,
                53,
                54,
                85,
                75,
                88,
                182,
                83,
                45,
                54,
                73,
                30,
                34,
                60,
                69,
                88,
                93,
                227,
                77,
                64,
                118,
                78,
                112,
                135,
                98,
                110,
                111,
                128,
                99,
                52,
                43,
                111,
                123,
                109,
                129,
                75,
                206,
                165,
                120,
                176,
                200,
                286,
                7
        };
        // Worked example: getAyaCount(2) reads index 112 and returns 286; getAyaCount(1) reads
        // index 113 and returns 7.
        return ayaCount[114 - suraNo];
    }

    /**
     * Maps a reciter key to its display name. Keys are matched exactly and case-sensitively by
     * String.equals.
     */
    public String murottalName(String qari) {
        // Needed because a switch on a null String throws NullPointerException. Null is therefore
        // answered here before the switch is reached.
        if (qari == null) {
            return "Not Defined";
        }
        switch (qari) {
            case "alafasy":
                return "Mishary Rashid Al-Afasy";
            case "fares_abbad":
                return "Fares Abbad";
            case "ghamadi":
                return "Sa'd Al-Ghamadi";
            case "hudaify":
                return "Ali Abdurahman Al-Hudaify";
            case "muhammad_ayyub":
                return "Muhammad Ayyub";
            case "muhammad_jibreel":
                return "Muhammad Jibreel";
            // Any unlisted key, including an empty string or a different letter case, ends up here
            // rather than throwing.
            default:
                return "Murottal Name not defined";
        }
    }

    /**
     * Returns the juz (1..30) containing ayah number ayah of surah surahNo, or -1 when surahNo is
     * not 1..114. Surahs lying wholly inside one juz return a constant, and surahs that span juz
     * boundaries compare ayah against each boundary in order.
     */
    public int getCategoryJuz(int surahNo, int ayah) {
        // Most split cases have no break: when ayah is past a case's last boundary, control falls
        // through into the next case label. That next case returns the juz the following surah
        // starts in, which is the same juz the tail of the current surah is in.
        switch (surahNo) {
            case 1:
                return 1;
            case 2:
                // Boundaries are inclusive upper limits checked from smallest to largest, so the
                // first satisfied test gives the answer. Example: surah 2, ayah 200 fails the
                // first test (200 > 141) and passes the second (200 <= 252), so it returns 2.
                if (ayah <= 141) {
                    return 1;
                } else if (ayah <= 252) {
                    return 2;
                } else if (ayah <= 286) {
                    return 3;
                }
            case 3:
                if (ayah <= 91) {
                    return 3;
                } else if (ayah <= 200) {
                    return 4;
                }
            case 4:
                if (ayah <= 23) {
                    return 4;
                } else if (ayah <= 147) {
                    return 5;
                } else if (ayah <= 176) {
                    return 6;
                }
            case 5:
                if (ayah <= 82) {
                    return 6;
                } else if (ayah <= 120) {
                    return 7;
                }
            case 6:
                if (ayah <= 110) {
                    return 7;
                } else if (ayah <= 165) {
                    return 8;
                }
            case 7:
                if (ayah <= 87) {
                    return 8;
                } else if (ayah <= 206) {
                    return 9;
                }
            case 8:
                if (ayah <= 40) {
                    return 9;
                } else if (ayah <= 75) {
                    return 10;
                }
            // Fall-through example: surah 9, ayah 100 fails 100 <= 93 and drops into case 10,
            // which returns 11 with no ayah check.
            case 9:
                if (ayah <= 93) {
                    return 10;
                }
            case 10:
                return 11;
            case 11:
                if (ayah <= 5) {
                    return 11;
                } else if (ayah <= 123) {
                    return 12;
                }
            case 12:
                if (ayah <= 52) {
                    return 12;
                }
            // Stacked labels share one result: surahs 13 and 14 both return 13 for any ayah.
            case 13:
            case 14:
                return 13;
            case 15:
                // Only ayah 1 of surah 15 stays in juz 13; any larger ayah falls through to case
                // 16 and gets 14.
                if (ayah <= 1) {
                    return 13;
                }
            case 16:
                return 14;
            case 17:
                return 15;
            case 18:
                if (ayah <= 74) {
                    return 15;
                }
            case 19:
            case 20:
                return 16;
            case 21:
            case 22:
                return 17;
            case 23:
            case 24:
                return 18;
            case 25:
                if (ayah <= 20) {
                    return 18;
                }
            case 26:
                return 19;
            case 27:
                if (ayah <= 59) {
                    return 19;
                }
            case 28:
                return 20;
            case 29:
                if (ayah <= 44) {
                    return 20;
                }

            // The blank line does not end the previous case. Surah 29 with ayah above 44 still
            // falls into this group and returns 21.
            case 30:
            case 31:
            case 32:
                return 21;
            case 33:
                if (ayah <= 30) {
                    return 21;
                }
            case 34:
            case 35:
                return 22;
            case 36:
                if (ayah <= 21) {
                    return 22;
                }
            case 37:
            case 38:
                return 23;
            case 39:
                if (ayah <= 31) {
                    return 23;
                }
            case 40:
                return 24;
            case 41:
                if (ayah <= 46) {
                    return 24;
                }
            case 42:
            case 43:
            case 44:
            case 45:
                return 25;
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                return 26;
            case 51:
                if (ayah <= 30) {
                    return 26;
                }
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return 27;
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
                return 28;
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
                return 29;
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
                return 30;
        }
        // Reached only when surahNo matches no label, e.g. 0, negatives or 115 and above. Every
        // label from 1 to 114 returns on its own or by falling through, so in-range surahs never
        // get here.
        return -1;
    }

    /**
     * Maps a selection position to a translator label. Positions 0 and 1 have their own strings.
     */
    public String getPenerjemah(int pos) {
        switch (pos) {
            case 0:
                return "Muhammad Basmeih";
            case 1:
                return "Tafsir Jalalayn";
        }
        // Any position other than 0 or 1, including negatives, gets the same label as position 0
        // rather than an error.
        return "Muhammad Basmeih";
    }
}
