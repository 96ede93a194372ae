/*
 * Builds a RecyclerView list for a surah: position 0 is a header row, and every later position
 * shows one verse with its Arabic text, two optional text lines, a caption, a page footer and
 * play/repeat markers. The constructor reads display preferences, fonts, theme colours and string
 * formats once, and swap re-reads most of them when a new list arrives. onBindViewHolder then
 * turns each Surah into a SpannableStringBuilder by rewriting characters, appending a converted
 * verse number and laying colour or typeface spans from an encoded token string over it. Three
 * selection indices, changed only through the setSelection methods, decide which rows show the
 * play, repeat and range markers, and every change rebinds the whole list. Clicks go through
 * OnItemClickListener along with a bitmap snapshot of the tapped row.
 */
package com.raltelin.qurankarim.my.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.dto.Surah;
import com.raltelin.qurankarim.my.lib.CustomTextView;
import com.raltelin.qurankarim.my.lib.CustomTypefaceSpan;
import com.raltelin.qurankarim.my.lib.ParamService;
import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.lib.RoundedBackgroundSpan;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Every field from code1 through sPage is scratch state that onBindViewHolder rewrites on each
 * call. Its values are only meaningful inside the bind call that set them, so a new bind can
 * safely replace them.
 */
@SuppressWarnings("all")
public class SurahRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Sentinel for the three selection fields. Real adapter positions start at 0, so -1 never
     * matches a bound position.
     */
    private static final int NOT_SELECTED = -1;
    /**
     * Row highlighted by a plain selection, toggled by setSelection. It shows the play icon and
     * forces the caption visible.
     */
    private int selectedPos = NOT_SELECTED;
    /**
     * Row marked for single-verse repeat. It shows both play and repeat icons, but no start/end
     * numbers.
     */
    private int selectedRepeat = NOT_SELECTED;
    /**
     * Row marked for range repeat. It shows the icons plus the PlayService start/end values, and
     * it switches the caption to the repeat format, which drops the juz category argument.
     */
    private int selectedMultiRepeat = NOT_SELECTED;

    String code1;
    String c1;
    String c2;
    String c3;
    String arabicnumber;
    String ayas;
    String sarabic;
    String textreplace;
    String textreplacestep1;
    String textreplacestep2;
    String textreplacestep3;
    String textreplacestep4;
    String textreplacestep5;
    String textreplacestep6;
    String textreplacestep7;
    String stajwid;
    SpannableStringBuilder spanned;
    /**
     * Number of decimal digits in the bound position, e.g. position 123 gives 3. It is handed to
     * RoundedBackgroundSpan in the Uthmani branch.
     */
    int lenaya;
    String slatin;
    String sarti;
    int sSura;
    int sAya;
    int sPage;

    /**
     * Backing list shared with the caller. swap clears it and refills it in place instead of
     * replacing the reference.
     */
    private List<Surah> list;
    private Activity activity;
    /**
     * Decoded background image for RoundedBackgroundSpan. It comes from a dark or light drawable
     * depending on the theme and is decoded again on every non-empty swap.
     */
    Bitmap bitmap;

    /**
     * Typefaces for the two-character style keys of the encoded token string (W0 to N0, V1, V2,
     * C1, C2, J1, J2, Z1 to Z9). faceaya is used instead for the verse-number span in the Uthmani
     * branch.
     */
    private Typeface faceaya, wface, sface, eface, fface, tface, kface, yface, aface, hface, nface,
            v1face, v2face, c1face, c2face, j1face, j2face, z1face, z2face,
            z3face, z4face, z5face, z6face, z7face, z8face, z9face;

    private OnItemClickListener listener;

    /**
     * Format strings that join verse text and verse number. fmstring4 is used when ArabicSelected
     * is neither 0 nor 2, and fmstring2 otherwise.
     */
    private String fmstring2, fmstring4;
    /**
     * sdkversio is true on API 28 (P) or later and skips most character rewriting there.
     * isvisiblelinebottom is true for themes 1 and 16, where the bottom divider row is made
     * INVISIBLE rather than VISIBLE.
     */
    private boolean sdkversio, isvisiblelinebottom;
    private Preferences mPreferences;

    /**
     * fmstring3 joins two text parts (the split verse body and tail, or the body and a padding
     * character). pagesurah formats the page number. The fmstringayas pair formats the row
     * caption.
     */
    private String fmstring3, pagesurah, fmstringayas, fmstringayasrepeat;
    /**
     * Pixel margins and paddings from dimension resources, plus the theme index and the two Arabic
     * font selectors that choose the bind branch and the typeface.
     */
    private int marginleft1, marginright1, marginleft2, marginright2, padingleft, padingright, stylethemeDay, ArabicSelected, ArabicUthmaniSelected;
    private boolean isayaVisible, islatinVisible, isartiVisible;
    /**
     * Text sizes in sp. Both Arabic sizes come from the same formula, so they are always equal
     * after construction or swap.
     */
    private float indopakarabiclistsize, utmaniarabiclistsize, latinlistsize, artilistsize;
    /**
     * Per-key switches for the eight colour keys O, U, D, L, B, R, P and G in the encoded token
     * string.
     */
    private boolean bcolor_o, bcolor_u, bcolor_d, bcolor_l, bcolor_b, bcolor_r, bcolor_p, bcolor_g;
    /**
     * Packed ARGB colour ints chosen by the theme switch in the constructor, plus the drawable id
     * used for the play icon.
     */
    private int color_listsurahview_odd, color_listsurahview_even, color_listview_odd, color_listview_even,
            color_arabic, color_o, color_u, color_d, color_l, color_b, color_r, color_p, color_g, iconplay;

    /**
     * Typeface applied to the whole Arabic TextView. Per-range spans from the token string
     * override it.
     */
    private Typeface arabicTypeface;

    /**
     * Callback for a row tap or long press. The Bitmap is a snapshot of the row's ln_surah layout
     * and is null if drawing it ran out of memory.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position,Bitmap clickedView);
    }

    /**
     * Can be set at any time, because each click handler reads the field when it fires rather than
     * when it was built. When it is null, clicks are ignored.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Reads every preference and resource the bind step needs, so binding never touches
     * Preferences directly. Later preference changes take effect only through swap, and the
     * theme-derived colours and divider flag are fixed here for the adapter's lifetime.
     */
    public SurahRecyclerViewAdapter(Activity activity, List<Surah> list) {

        this.activity = activity;
        this.list = list;
        this.mPreferences = Preferences.getInstance(activity);

        this.stylethemeDay = mPreferences.getStyleTheme();

        // Loads all 26 font resources up front, one for the verse number and 25 for the style
        // keys, so bind only creates spans around already-loaded Typeface objects.
        faceaya = ResourcesCompat.getFont(activity, R.font.hafsaya);
        wface = ResourcesCompat.getFont(activity, R.font.wqalam);
        sface = ResourcesCompat.getFont(activity, R.font.sqalam);
        eface = ResourcesCompat.getFont(activity, R.font.eqalam);
        fface = ResourcesCompat.getFont(activity, R.font.fqalam);
        tface = ResourcesCompat.getFont(activity, R.font.tqalam);
        kface = ResourcesCompat.getFont(activity, R.font.kqalam);
        yface = ResourcesCompat.getFont(activity, R.font.yqalam);
        aface = ResourcesCompat.getFont(activity, R.font.aqalam);
        hface = ResourcesCompat.getFont(activity, R.font.hqalam);
        nface = ResourcesCompat.getFont(activity, R.font.nqalam);

        v1face = ResourcesCompat.getFont(activity, R.font.v1qalam);
        v2face = ResourcesCompat.getFont(activity, R.font.v2qalam);
        c1face = ResourcesCompat.getFont(activity, R.font.c1qalam);
        c2face = ResourcesCompat.getFont(activity, R.font.c2qalam);
        j1face = ResourcesCompat.getFont(activity, R.font.j1qalam);
        j2face = ResourcesCompat.getFont(activity, R.font.j2qalam);
        z1face = ResourcesCompat.getFont(activity, R.font.z1qalam);
        z2face = ResourcesCompat.getFont(activity, R.font.z2qalam);
        z3face = ResourcesCompat.getFont(activity, R.font.z3qalam);
        z4face = ResourcesCompat.getFont(activity, R.font.z4qalam);
        z5face = ResourcesCompat.getFont(activity, R.font.z5qalam);
        z6face = ResourcesCompat.getFont(activity, R.font.z6qalam);
        z7face = ResourcesCompat.getFont(activity, R.font.z7qalam);
        z8face = ResourcesCompat.getFont(activity, R.font.z8qalam);
        z9face = ResourcesCompat.getFont(activity, R.font.z9qalam);

        fmstring2 = activity.getResources().getString(R.string.sura_endaya1);
        fmstring4 = activity.getResources().getString(R.string.sura_endaya2);
        sdkversio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        // Computed once from the theme. swap does not re-read the theme, so this stays fixed.
        isvisiblelinebottom = stylethemeDay == 1 || stylethemeDay == 16;

        fmstring3 = activity.getResources().getString(R.string.sura_text2);
        pagesurah = activity.getResources().getString(R.string.page_surah);
        fmstringayas = activity.getResources().getString(R.string.title_surahaya);
        fmstringayasrepeat = activity.getResources().getString(R.string.title_surahaya_repeat);
        // getDimension returns pixels as a float. The int cast truncates it, e.g. 12.75 becomes
        // 12.
        marginleft1 = (int) activity.getResources().getDimension(R.dimen.marginleftheadsurah);
        marginright1 = (int) activity.getResources().getDimension(R.dimen.marginrightheadsurah);
        marginleft2 = (int) activity.getResources().getDimension(R.dimen.marginleftsurahlist);
        marginright2 = (int) activity.getResources().getDimension(R.dimen.marginrightsurahlist);
        padingleft = (int) activity.getResources().getDimension(R.dimen.paddingleftsurahlist);
        padingright = (int) activity.getResources().getDimension(R.dimen.paddingrightsurahlist);

        ArabicSelected = mPreferences.getArabicIndex();
        ArabicUthmaniSelected = mPreferences.getArabicIndexUthmani();
        isayaVisible = mPreferences.getAyaVisible();
        islatinVisible = mPreferences.getLatinVisible();
        isartiVisible = mPreferences.getArtiVisible();
        // Adds 4 to the stored size and scales it by 1.05, e.g. a stored 20 gives (20 + 4) × 1.05
        // = 25.2 sp.
        indopakarabiclistsize = ((mPreferences.getArabicSize() + 4.0f) * 1.05f);
        utmaniarabiclistsize = ((mPreferences.getArabicSize() + 4.0f) * 1.05f);
        latinlistsize = mPreferences.getLatinSize();
        artilistsize = mPreferences.getArtiSize();

        bcolor_o = mPreferences.getColorkeyO();
        bcolor_u = mPreferences.getColorkeyU();
        bcolor_d = mPreferences.getColorkeyD();
        bcolor_l = mPreferences.getColorkeyL();
        bcolor_b = mPreferences.getColorkeyB();
        bcolor_r = mPreferences.getColorkeyR();
        bcolor_p = mPreferences.getColorkeyP();
        bcolor_g = mPreferences.getColorkeyG();

        // Themes 1, 15 and 16 have their own palettes and any other value uses the default. Case 1
        // differs from the default only in color_listview_odd, and case 16 differs from 15 only in
        // color_listview_odd. Themes 15 and 16 share the same colour values.
        switch (stylethemeDay) {
            case 1:
                color_listsurahview_odd = -4800065;
                color_listsurahview_even = -4800065;
                color_listview_even = -460552;
                color_listview_odd = -460560;
                color_arabic = -14606047;
                color_o = -29696;
                color_u = -7077677;
                color_d = -6052957;
                color_l = -3355648;
                color_b = -14776091;
                color_r = -2354116;
                color_p = -27207;
                color_g = -14513374;
                iconplay = R.drawable.ic_play_style11;
                break;
            case 15:
                color_listsurahview_odd = -15592942;
                color_listsurahview_even = -15592942;
                color_listview_even = -15263977;
                color_listview_odd = -15263977;
                color_arabic = -3684409;
                color_o = -939542707;
                color_u = -944084792;
                color_d = -945906018;
                color_l = -941824139;
                color_b = -949701130;
                color_r = -941264013;
                color_p = -940000304;
                color_g = -947796092;
                iconplay = R.drawable.ic_play_style16;
                break;
            case 16:
                color_listsurahview_odd = -15592942;
                color_listsurahview_even = -15592942;
                color_listview_even = -15263977;
                color_listview_odd = -14935012;
                color_arabic = -3684409;
                color_o = -939542707;
                color_u = -944084792;
                color_d = -945906018;
                color_l = -941824139;
                color_b = -949701130;
                color_r = -941264013;
                color_p = -940000304;
                color_g = -947796092;
                iconplay = R.drawable.ic_play_style16;
                break;
            default:
                color_listsurahview_odd = -4800065;
                color_listsurahview_even = -4800065;
                color_listview_even = -460552;
                color_listview_odd = -460552;
                color_arabic = -14606047;
                color_o = -29696;
                color_u = -7077677;
                color_d = -6052957;
                color_l = -3355648;
                color_b = -14776091;
                color_r = -2354116;
                color_p = -27207;
                color_g = -14513374;
                iconplay = R.drawable.ic_play_style11;
                break;
        }

        // Index 2 uses the hafsaya font and index 0 uses Uthmani, in bold when
        // ArabicUthmaniSelected is 1. Any other index falls to qalam2. swap repeats this exact
        // chain.
        if (ArabicSelected == 2) {
            arabicTypeface = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.hafsaya);
        } else {
            if (ArabicSelected == 0) {
                if (ArabicUthmaniSelected == 1) {
                    arabicTypeface = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.uthmanibold);
                } else {
                    arabicTypeface = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.uthmani);
                }
            } else {
                arabicTypeface = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.qalam2);
            }
        }

        // Themes 15 and 16 take the dark drawable and every other theme takes the light one. The
        // same rule is applied again in swap.
        if (stylethemeDay == 15 || stylethemeDay == 16) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.versedark);
        } else {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.verselight);
        }

    }

    /**
     * viewType equals the position (see getItemViewType), so only position 0 inflates the header
     * layout. Every other position inflates the verse item layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.head_surah, parent, false);
            return new HeadViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_surah, parent, false);
            return new ListViewHolder(view);
        }
    }

    /**
     * Returning the position makes each row its own view type. The header check in
     * onCreateViewHolder depends on this, and RecyclerView then reuses a ListViewHolder only for
     * the same position it was created for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Position 0 binds the header and any other position binds a verse row. Rows read all their
     * display settings from fields set in the constructor or swap, and the selection fields decide
     * the icons. A verse row's Arabic text comes from one of two branches chosen by
     * ArabicSelected, and each branch has its own token format.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        lenaya = String.valueOf(position).length();

        // For the header row these same getters supply its three text fields, and a zero Aya value
        // hides its image.
        sSura = list.get(position).getSura();
        sAya = list.get(position).getAya();
        sPage = list.get(position).getPageno();
        sarabic = list.get(position).getText1();
        slatin = list.get(position).getText2();
        sarti = list.get(position).getText3();
        stajwid = list.get(position).getText4();

        if (position == 0) {
            HeadViewHolder headViewHolder = (HeadViewHolder) holder;
            headViewHolder.plc.setText(sarabic);
            headViewHolder.srn.setText(slatin);
            headViewHolder.ayc.setText(sarti);
            headViewHolder.ln_headsurah1.setPadding(marginleft1, 0, marginright1, 0);

            // sAya of 0 hides the header image with GONE, so the layout collapses. Any other value
            // shows it.
            if (sAya == 0) {
                headViewHolder.im.setVisibility(View.GONE);
            } else {
                headViewHolder.im.setVisibility(View.VISIBLE);
            }
        } else {

            ListViewHolder listViewHolder = (ListViewHolder) holder;

            // Paddings are set on every bind because recycled views may carry values from an
            // earlier configuration.
            listViewHolder.ln_surahview.setPadding(marginleft2, 0, marginright2, 0);
            listViewHolder.ln_surah.setPadding(padingleft, 0, padingright, 0);
            listViewHolder.ln_bottom.setPadding(padingleft, 0, padingright, 15);
            listViewHolder.ln_linebottom.setPadding(padingleft, 10, padingright, 10);
            // The divider row keeps its space in both cases. Only its visibility switches between
            // INVISIBLE and VISIBLE.
            if (isvisiblelinebottom) {
                listViewHolder.ln_linebottom.setVisibility(View.INVISIBLE);
            } else {
                listViewHolder.ln_linebottom.setVisibility(View.VISIBLE);
            }

            if (islatinVisible) {
                listViewHolder.text3.setVisibility(View.VISIBLE);
            } else {
                listViewHolder.text3.setVisibility(View.GONE);
            }
            if (isartiVisible) {
                listViewHolder.text4.setVisibility(View.VISIBLE);
            } else {
                listViewHolder.text4.setVisibility(View.GONE);
            }

            // Only when the latin line shows and the translation line is hidden does the list
            // block get a 25 px bottom pad. This overrides the zero bottom pad set a few lines
            // above.
            if (islatinVisible && !isartiVisible) {
                listViewHolder.ln_surah.setPadding(padingleft, 0, padingright, 25);
            } else {
                listViewHolder.ln_surah.setPadding(padingleft, 0, padingright, 0);
            }

            // Even positions take the "odd" colours. Because position 0 is the header, the first
            // verse row (position 1) gets the even colours and the second verse row gets the odd
            // ones.
            if ((position % 2 == 0)) {
                listViewHolder.ln_surahview.setBackgroundColor(color_listsurahview_odd);
                listViewHolder.ln_surahlistview.setBackgroundColor(color_listview_odd);
                listViewHolder.ln_surah.setBackgroundColor(color_listview_odd);
                listViewHolder.indicator_aya_sura.setBackgroundColor(color_listview_odd);
            } else {
                listViewHolder.ln_surahview.setBackgroundColor(color_listsurahview_even);
                listViewHolder.ln_surahlistview.setBackgroundColor(color_listview_even);
                listViewHolder.ln_surah.setBackgroundColor(color_listview_even);
                listViewHolder.indicator_aya_sura.setBackgroundColor(color_listview_even);
            }

            // The caption stays visible whenever either extra text line is on. With both lines off
            // it appears only on the row picked by setSelection.
            if ((islatinVisible || isartiVisible || position == selectedPos)) {
                listViewHolder.indicator_aya_sura.setVisibility(View.VISIBLE);
            } else {
                listViewHolder.indicator_aya_sura.setVisibility(View.GONE);
            }

            // The outer test matches any of the three selections, and the inner test separates the
            // repeat kinds from a plain selection. A plain selection shows only the play icon.
            if (position == selectedPos || position == selectedRepeat || position == selectedMultiRepeat) {
                if (selectedRepeat == position || selectedMultiRepeat == position) {
                    listViewHolder.in.setBackgroundResource(iconplay);
                    listViewHolder.in.setVisibility(View.VISIBLE);
                    listViewHolder.rn.setVisibility(View.VISIBLE);
                    // Only the range-repeat row shows the PlayService start and end values. The
                    // single-repeat row hides them.
                    if (position == selectedMultiRepeat) {
                        listViewHolder.startrepeat.setText(String.valueOf(PlayService.startrepeat));
                        listViewHolder.endrepeat.setText(String.valueOf(PlayService.endrepeat));
                        listViewHolder.startrepeat.setVisibility(View.VISIBLE);
                        listViewHolder.endrepeat.setVisibility(View.VISIBLE);
                    } else {
                        listViewHolder.startrepeat.setVisibility(View.GONE);
                        listViewHolder.endrepeat.setVisibility(View.GONE);
                    }
                } else {
                    listViewHolder.in.setBackgroundResource(iconplay);
                    listViewHolder.in.setVisibility(View.VISIBLE);
                    listViewHolder.rn.setVisibility(View.GONE);
                    listViewHolder.startrepeat.setVisibility(View.GONE);
                    listViewHolder.endrepeat.setVisibility(View.GONE);
                }
            } else {
                listViewHolder.in.setVisibility(View.GONE);
                listViewHolder.rn.setVisibility(View.GONE);
                listViewHolder.startrepeat.setVisibility(View.GONE);
                listViewHolder.endrepeat.setVisibility(View.GONE);
            }

            // Surah name and juz category come from ParamService for each row. The category feeds
            // only the normal caption format.
            String sSurah = new ParamService().getSurahName(sSura);
            int cval = new ParamService().getCategoryJuz(sSura, sAya);

            // The repeat caption format receives three arguments and the normal one receives four,
            // the last being the category value.
            if (position == selectedMultiRepeat) {
                ayas = String.format(fmstringayasrepeat, sSurah, sSura, sAya);
            } else {
                ayas = String.format(fmstringayas, sSurah, sSura, sAya, cval);
            }

            listViewHolder.indicator_aya_sura.setText(ayas);

            // This branch is taken for any ArabicSelected other than 0 and 2. It uses
            // ConvertArabicQalamPak digits, fmstring4, the indopak size and two-character token
            // keys.
            if (ArabicSelected != 0 && ArabicSelected != 2) {
                if (isayaVisible) {
                    // The verse number is built from sAya, not the position. Each digit is swapped
                    // through the table in ConvertArabicQalamPak.
                    arabicnumber = ConvertArabicQalamPak(String.valueOf(sAya));

                    // On API 28 and later only one character-sequence rewrite runs. Older versions
                    // run the eight chained rewrites in the else branch.
                    if (sdkversio) {
                        textreplace = sarabic.replaceAll("\u0627\u06DF", "\uFD41" + "\u200B");

                        // Texts longer than 15 characters get their last 8 characters split off,
                        // with whitespace in that tail turned into no-break spaces, so a line
                        // break cannot fall inside it. For example, a 20-character text gives a
                        // 12-character body and an 8-character tail.
                        if (sarabic.length() > 15) {
                            c1 = textreplace.substring(0, textreplace.length() - 8);
                            c2 = textreplace.substring(textreplace.length() - 8);
                            c3 = c2.replaceAll("\\s", "\u00A0");
                            code1 = String.format(fmstring3, c1, c3);
                            // The second format wraps whatever the first produced, so the number
                            // is placed relative to the already joined body and tail.
                            code1 = String.format(fmstring4, code1, arabicnumber);
                        } else {
                            code1 = String.format(fmstring4, textreplace, arabicnumber);
                        }

                        spanned = new SpannableStringBuilder(code1);
                        // The size span runs from offset textreplace.length() to the end.
                        // Everything past that offset is drawn at 82% of the list size, e.g. 25.2
                        // × 0.82 = 20.664, which truncates to 20 dip.
                        spanned.setSpan(new AbsoluteSizeSpan((int) (indopakarabiclistsize * 0.82f), true), textreplace.length(), spanned.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    } else {
                        // The eight replaceAll calls run in a fixed order, each on the previous
                        // result. Earlier replacements can create or remove sequences that later
                        // patterns match, so reordering them changes the output.
                        textreplacestep1 = sarabic.replaceAll("\u0640\u0654\u064E", "\u200B" + "\u0626\u064E");
                        textreplacestep2 = textreplacestep1.replaceAll("\u0640\u0654\u064F", "\u200B" + "\u0626\u064F");
                        textreplacestep3 = textreplacestep2.replaceAll("\u0649\u0655\u0650", "\u200B" + "\u0626\u0650");
                        textreplacestep4 = textreplacestep3.replaceAll("\u0640\u0655\u0650", "\u200B" + "\u0626\u0650");
                        textreplacestep5 = textreplacestep4.replaceAll("\u0640\u0654\u0670", "\u200B" + "\u0626\u0670");
                        textreplacestep6 = textreplacestep5.replaceAll("\u0640\u0654\u0652", "\u0640" + "\u0674\u0652");
                        textreplacestep7 = textreplacestep6.replaceAll("\u0627\u06DF", "\uFD41" + "\u200B");
                        textreplace = textreplacestep7.replaceAll("\u0640\u0654\u064B", "\u200B" + "\u0626\u064B");

                        // Unlike the API 28 path above, this length test uses the rewritten text.
                        // The rest of the split works the same way.
                        if (textreplace.length() > 15) {
                            c1 = textreplace.substring(0, textreplace.length() - 8);
                            c2 = textreplace.substring(textreplace.length() - 8);
                            c3 = c2.replaceAll("\\s", "\u00A0");
                            code1 = String.format(fmstring3, c1, c3);
                            code1 = String.format(fmstring4, code1, arabicnumber);
                        } else {
                            code1 = String.format(fmstring4, textreplace, arabicnumber);
                        }

                        spanned = new SpannableStringBuilder(code1);
                        spanned.setSpan(new AbsoluteSizeSpan((int) (indopakarabiclistsize * 0.82f), true), textreplace.length(), spanned.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }

                } else {
                    // With verse numbers hidden, the text is still passed through fmstring3, with
                    // a single padding character as the second part in place of a split tail.
                    if (sdkversio) {
                        textreplace = sarabic.replaceAll("\u0627\u06DF", "\uFD41" + "\u200B");
                        String text = String.format(fmstring3, textreplace, "\u2000");
                        spanned = new SpannableStringBuilder(text);

                    } else {
                        textreplacestep1 = sarabic.replaceAll("\u0640\u0654\u064E", "\u200B" + "\u0626\u064E");
                        textreplacestep2 = textreplacestep1.replaceAll("\u0640\u0654\u064F", "\u200B" + "\u0626\u064F");
                        textreplacestep3 = textreplacestep2.replaceAll("\u0649\u0655\u0650", "\u200B" + "\u0626\u0650");
                        textreplacestep4 = textreplacestep3.replaceAll("\u0640\u0655\u0650", "\u200B" + "\u0626\u0650");
                        textreplacestep5 = textreplacestep4.replaceAll("\u0640\u0654\u0670", "\u200B" + "\u0626\u0670");
                        textreplacestep6 = textreplacestep5.replaceAll("\u0640\u0654\u0652", "\u0640" + "\u0674\u0652");
                        textreplacestep7 = textreplacestep6.replaceAll("\u0627\u06DF", "\uFD41" + "\u200B");
                        textreplace = textreplacestep7.replaceAll("\u0640\u0654\u064B", "\u200B" + "\u0626\u064B");

                        String text = String.format(fmstring3, textreplace, "\u2000");
                        spanned = new SpannableStringBuilder(text);
                    }
                }

                // A token string of 5 characters or fewer, including an empty one, adds no spans.
                // Only the base typeface and the earlier size span (if any) apply.
                if ((stajwid.length() > 5)) {

                    // Tokens are separated by single spaces. Offsets in them index into spanned,
                    // meaning the final formatted string, not the raw verse text.
                    StringTokenizer stringTokenizer = new StringTokenizer(stajwid, " ");

                    // each token: 2-char key, 4-digit start, 3-digit length
                    while (stringTokenizer.hasMoreTokens()) {

                        String text3 = stringTokenizer.nextToken();
                        String text4 = text3.substring(0, 2);

                        // For example, the token "O00012004" gives key "O0", start 12 and length
                        // 4, so the span covers [12, 16). A token shorter than 9 characters, or
                        // with non-digits in positions 2–8, throws, and a range past the end of
                        // spanned makes setSpan throw.
                        int lengths = Integer.parseInt(text3.substring(2, 6));
                        int text1p8 = Integer.parseInt(text3.substring(6, 9));

                        // Colour keys always lay a span. A switched-off key falls back to
                        // color_arabic, so that range keeps the base text colour even if another
                        // span covers it. Unknown keys are skipped.
                        switch (text4) {
                            case "O0":
                                if (bcolor_o) {
                                    spanned.setSpan(new ForegroundColorSpan(color_o), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                } else {
                                    spanned.setSpan(new ForegroundColorSpan(color_arabic), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "U0":
                                if (bcolor_u) {
                                    spanned.setSpan(new ForegroundColorSpan(color_u), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                } else {
                                    spanned.setSpan(new ForegroundColorSpan(color_arabic), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "D0":
                                if (bcolor_d) {
                                    spanned.setSpan(new ForegroundColorSpan(color_d), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                } else {
                                    spanned.setSpan(new ForegroundColorSpan(color_arabic), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "L0":
                                if (bcolor_l) {
                                    spanned.setSpan(new ForegroundColorSpan(color_l), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                } else {
                                    spanned.setSpan(new ForegroundColorSpan(color_arabic), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "B0":
                                if (bcolor_b) {
                                    spanned.setSpan(new ForegroundColorSpan(color_b), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                } else {
                                    spanned.setSpan(new ForegroundColorSpan(color_arabic), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "R0":
                                if (bcolor_r) {
                                    spanned.setSpan(new ForegroundColorSpan(color_r), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                } else {
                                    spanned.setSpan(new ForegroundColorSpan(color_arabic), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "P0":
                                if (bcolor_p) {
                                    spanned.setSpan(new ForegroundColorSpan(color_p), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                } else {
                                    spanned.setSpan(new ForegroundColorSpan(color_arabic), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "G0":
                                if (bcolor_g) {
                                    spanned.setSpan(new ForegroundColorSpan(color_g), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                } else {
                                    spanned.setSpan(new ForegroundColorSpan(color_arabic), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            // Style keys apply a typeface to the range regardless of the colour
                            // switches. Each key maps to one of the fonts loaded in the
                            // constructor.
                            case "W0":
                                spanned.setSpan(new CustomTypefaceSpan(wface), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "S0":
                                spanned.setSpan(new CustomTypefaceSpan(sface), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "E0":
                                spanned.setSpan(new CustomTypefaceSpan(eface), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "F0":
                                spanned.setSpan(new CustomTypefaceSpan(fface), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "T0":
                                spanned.setSpan(new CustomTypefaceSpan(tface), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "K0":
                                spanned.setSpan(new CustomTypefaceSpan(kface), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "Y0":
                                spanned.setSpan(new CustomTypefaceSpan(yface), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "A0":
                                spanned.setSpan(new CustomTypefaceSpan(aface), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "H0":
                                spanned.setSpan(new CustomTypefaceSpan(hface), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "N0":
                                spanned.setSpan(new CustomTypefaceSpan(nface), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "V1":
                                spanned.setSpan(new CustomTypefaceSpan(v1face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "V2":
                                spanned.setSpan(new CustomTypefaceSpan(v2face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "C1":
                                spanned.setSpan(new CustomTypefaceSpan(c1face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "C2":
                                spanned.setSpan(new CustomTypefaceSpan(c2face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "J1":
                                spanned.setSpan(new CustomTypefaceSpan(j1face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "J2":
                                spanned.setSpan(new CustomTypefaceSpan(j2face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "Z1":
                                spanned.setSpan(new CustomTypefaceSpan(z1face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "Z2":
                                spanned.setSpan(new CustomTypefaceSpan(z2face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "Z3":
                                spanned.setSpan(new CustomTypefaceSpan(z3face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "Z4":
                                spanned.setSpan(new CustomTypefaceSpan(z4face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "Z5":
                                spanned.setSpan(new CustomTypefaceSpan(z5face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "Z6":
                                spanned.setSpan(new CustomTypefaceSpan(z6face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "Z7":
                                spanned.setSpan(new CustomTypefaceSpan(z7face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "Z8":
                                spanned.setSpan(new CustomTypefaceSpan(z8face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case "Z9":
                                spanned.setSpan(new CustomTypefaceSpan(z9face), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                        }
                    }
                }

                // BufferType.SPANNABLE keeps the spans from the tokens. The size set next applies
                // to text outside the 0.82 size span.
                listViewHolder.text1.setText(spanned, TextView.BufferType.SPANNABLE);
                listViewHolder.text1.setTypeface(arabicTypeface);
                listViewHolder.text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, indopakarabiclistsize);


            } else {

                // This branch serves ArabicSelected 0 (Uthmani) and 2 (hafsaya). It uses
                // ConvertArabic digits, fmstring2 and one-character token keys.
                if (isayaVisible) {
                    arabicnumber = ConvertArabic(String.valueOf(sAya));

                    // Index 2 skips the rewriting even below API 28, so the hafsaya text is always
                    // used exactly as stored.
                    if (sdkversio || ArabicSelected == 2) {
                        if (sarabic.length() > 15) {
                            c1 = sarabic.substring(0, sarabic.length() - 8);
                            c2 = sarabic.substring(sarabic.length() - 8);
                            c3 = c2.replaceAll("\\s", "\u00A0");
                            code1 = String.format(fmstring3, c1, c3);
                            code1 = String.format(fmstring2, code1, arabicnumber);
                        } else {
                            code1 = String.format(fmstring2, sarabic, arabicnumber);
                        }
                        spanned = new SpannableStringBuilder(code1);
                        // The number typeface starts one character after the raw verse length and
                        // runs to the end. The rounded background starts two after it and stops
                        // two before the end. For example, text of length 40 in a 46-character
                        // result gives the typeface span [41, 46) and the background span [42,
                        // 44).
                        spanned.setSpan(new CustomTypefaceSpan(faceaya), sarabic.length() + 1, spanned.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        spanned.setSpan(new RoundedBackgroundSpan(ArabicUthmaniSelected, lenaya, utmaniarabiclistsize, stylethemeDay, bitmap, activity), (sarabic.length() + 2), (spanned.length() - 2), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    } else {
                        // This older-API rewrite set differs from the one in the indopak branch.
                        // It runs five chained replacements, also in a fixed order.
                        textreplacestep1 = sarabic.replaceAll("\u0640\u0654\u064E", "\u200B" + "\u0626\u064E");
                        textreplacestep2 = textreplacestep1.replaceAll("\u0640\u0654\u064F", "\u200B" + "\u0626\u064F");
                        textreplacestep3 = textreplacestep2.replaceAll("\u0640\u0654\u064B", "\u200B" + "\u0626\u064B");
                        textreplacestep4 = textreplacestep3.replaceAll("\u0648\u0655\u0650", "\u0624" + "\u0650");
                        textreplace = textreplacestep4.replaceAll("\u064A\u0655\u0650", "\u0626" + "\u0650");

                        if (textreplace.length() > 15) {
                            c1 = textreplace.substring(0, textreplace.length() - 8);
                            c2 = textreplace.substring(textreplace.length() - 8);
                            c3 = c2.replaceAll("\\s", "\u00A0");
                            code1 = String.format(fmstring3, c1, c3);
                            code1 = String.format(fmstring2, code1, arabicnumber);
                        } else {
                            code1 = String.format(fmstring2, textreplace, arabicnumber);
                        }

                        spanned = new SpannableStringBuilder(code1);
                        // The offsets here use the rewritten text length, because the rewrites can
                        // change the length.
                        spanned.setSpan(new CustomTypefaceSpan(faceaya), textreplace.length() + 1, spanned.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        spanned.setSpan(new RoundedBackgroundSpan(ArabicUthmaniSelected, lenaya, utmaniarabiclistsize, stylethemeDay, bitmap, activity), (textreplace.length() + 2), (spanned.length() - 2), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }

                } else {
                    // With numbers hidden, no format string is applied, so the spanned text is
                    // exactly the verse text or its rewrite.
                    if (sdkversio || ArabicSelected == 2) {
                        spanned = new SpannableStringBuilder(sarabic);
                    } else {
                        textreplacestep1 = sarabic.replaceAll("\u0640\u0654\u064E", "\u200B" + "\u0626\u064E");
                        textreplacestep2 = textreplacestep1.replaceAll("\u0640\u0654\u064F", "\u200B" + "\u0626\u064F");
                        textreplacestep3 = textreplacestep2.replaceAll("\u0640\u0654\u064B", "\u200B" + "\u0626\u064B");
                        textreplacestep4 = textreplacestep3.replaceAll("\u0648\u0655\u0650", "\u0624" + "\u0650");
                        textreplace = textreplacestep4.replaceAll("\u064A\u0655\u0650", "\u0626" + "\u0650");
                        spanned = new SpannableStringBuilder(textreplace);
                    }
                }

                if ((stajwid.length() > 5)) {

                    // The same space-separated token string is read with a different layout here,
                    // shown in the comment below.
                    StringTokenizer stringTokenizer = new StringTokenizer(stajwid, " ");

                    // each token: 1-char key, 5-digit start, 3-digit length
                    while (stringTokenizer.hasMoreTokens()) {

                        String text3 = stringTokenizer.nextToken();
                        String text4 = text3.substring(0, 1);

                        // For example, the token "O00012004" gives key "O", start 12 and length 4,
                        // covering [12, 16). The token length and digit rules are the same as in
                        // the other branch.
                        int lengths = Integer.parseInt(text3.substring(1, 6));
                        int text1p8 = Integer.parseInt(text3.substring(6, 9));

                        // A colour key whose switch is off lays no span at all, unlike the other
                        // branch, so that range keeps whatever colour the TextView already has.
                        switch (text4) {
                            case "O":
                                if (bcolor_o) {
                                    spanned.setSpan(new ForegroundColorSpan(color_o), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "U":
                                if (bcolor_u) {
                                    spanned.setSpan(new ForegroundColorSpan(color_u), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "D":
                                if (bcolor_d) {
                                    spanned.setSpan(new ForegroundColorSpan(color_d), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "L":
                                if (bcolor_l) {
                                    spanned.setSpan(new ForegroundColorSpan(color_l), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "B":
                                if (bcolor_b) {
                                    spanned.setSpan(new ForegroundColorSpan(color_b), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "R":
                                if (bcolor_r) {
                                    spanned.setSpan(new ForegroundColorSpan(color_r), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "P":
                                if (bcolor_p) {
                                    spanned.setSpan(new ForegroundColorSpan(color_p), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                            case "G":
                                if (bcolor_g) {
                                    spanned.setSpan(new ForegroundColorSpan(color_g), lengths, (lengths + text1p8), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                break;
                        }
                    }
                }

                listViewHolder.text1.setText(spanned, TextView.BufferType.SPANNABLE);
                listViewHolder.text1.setTypeface(arabicTypeface);
                // The Uthmani size is applied even when the hafsaya font (index 2) is selected.
                listViewHolder.text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, utmaniarabiclistsize);
            }

            // A page number of 0 clears the text and collapses the footer row. Any other value is
            // formatted with pagesurah.
            if (sPage == 0) {
                listViewHolder.textpages.setText("");
                listViewHolder.ln_bottom.setVisibility(View.GONE);
            } else {
                listViewHolder.textpages.setText(String.format(pagesurah, sPage));
                listViewHolder.ln_bottom.setVisibility(View.VISIBLE);
            }

            // The text is always set even when the view is GONE, so turning visibility back on
            // needs no new bind.
            listViewHolder.text3.setText(slatin);
            listViewHolder.text3.setTextSize(TypedValue.COMPLEX_UNIT_SP, latinlistsize);
            listViewHolder.text4.setText(sarti);
            listViewHolder.text4.setTextSize(TypedValue.COMPLEX_UNIT_SP, artilistsize);
        }
    }

    /**
     * A null or empty list changes nothing: old rows, settings and fonts all stay. Otherwise the
     * method re-reads preferences and resources, refills the shared list in place and rebinds
     * everything. It does not re-read the theme.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void swap(List<Surah> data) {
        if (data != null && data.size() != 0) {
            if (list != null && list.size() > 0) {
                list.clear();
            }

            marginleft1 = (int) activity.getResources().getDimension(R.dimen.marginleftheadsurah);
            marginright1 = (int) activity.getResources().getDimension(R.dimen.marginrightheadsurah);
            marginleft2 = (int) activity.getResources().getDimension(R.dimen.marginleftsurahlist);
            marginright2 = (int) activity.getResources().getDimension(R.dimen.marginrightsurahlist);
            padingleft = (int) activity.getResources().getDimension(R.dimen.paddingleftsurahlist);
            padingright = (int) activity.getResources().getDimension(R.dimen.paddingrightsurahlist);

            // These lines mirror the constructor, so preference changes made since construction
            // take effect on the rebind below.
            ArabicSelected = mPreferences.getArabicIndex();
            ArabicUthmaniSelected = mPreferences.getArabicIndexUthmani();
            isayaVisible = mPreferences.getAyaVisible();
            islatinVisible = mPreferences.getLatinVisible();
            isartiVisible = mPreferences.getArtiVisible();
            indopakarabiclistsize = ((mPreferences.getArabicSize() + 4.0f) * 1.05f);
            utmaniarabiclistsize = ((mPreferences.getArabicSize() + 4.0f) * 1.05f);
            latinlistsize = mPreferences.getLatinSize();
            artilistsize = mPreferences.getArtiSize();

            bcolor_o = mPreferences.getColorkeyO();
            bcolor_u = mPreferences.getColorkeyU();
            bcolor_d = mPreferences.getColorkeyD();
            bcolor_l = mPreferences.getColorkeyL();
            bcolor_b = mPreferences.getColorkeyB();
            bcolor_r = mPreferences.getColorkeyR();
            bcolor_p = mPreferences.getColorkeyP();
            bcolor_g = mPreferences.getColorkeyG();

            if (ArabicSelected == 2) {
                arabicTypeface = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.hafsaya);
            } else {
                if (ArabicSelected == 0) {
                    if (ArabicUthmaniSelected == 1) {
                        arabicTypeface = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.uthmanibold);
                    } else {
                        arabicTypeface = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.uthmani);
                    }
                } else {
                    arabicTypeface = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.qalam2);
                }
            }

            if (stylethemeDay == 15 || stylethemeDay == 16) {
                bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.versedark);
            } else {
                bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.verselight);
            }

            // The new data is appended to the now-empty backing list, so callers holding that list
            // see the new contents.
            list.addAll(data);
            this.notifyDataSetChanged();
        }
    }

    /**
     * A null list counts as zero rows.
     */
    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * A null list yields 0. An out-of-range position still throws from List.get.
     */
    public int getSura(int position) {
        return list == null ? 0 : list.get(position).getSura();
    }

    /**
     * Reads the verse number of the row at the given adapter position. Position 0 is the header
     * entry.
     */
    public int getAya(int position) {
        return list.get(position).getAya();
    }

    /**
     * Selecting the same position twice clears the selection. For example, calls with 5 then 5
     * leave NOT_SELECTED, while 5 then 7 leave 7. The repeat markers are left unchanged.
     */
    public void setSelection(int position) {
        if (selectedPos == position) {
            selectedPos = NOT_SELECTED;
        } else {
            selectedPos = position;
        }
        notifyDataSetChanged();
    }

    /**
     * Setting a single repeat clears both other selections, so only one repeat kind is ever
     * marked, and plain selection is dropped.
     */
    public void setSelectionRepeat(int position) {
        selectedRepeat = position;
        selectedMultiRepeat = NOT_SELECTED;
        selectedPos = NOT_SELECTED;
        notifyDataSetChanged();
    }

    /**
     * The range repeat clears the single repeat and plain selection. Its bound row reads the
     * current PlayService start/end values.
     */
    public void setSelectionMultiRepeat(int position) {
        selectedMultiRepeat = position;
        selectedRepeat = NOT_SELECTED;
        selectedPos = NOT_SELECTED;
        notifyDataSetChanged();
    }

    /**
     * Resets all three selections and rebinds every row, so every marker is hidden.
     */
    public void setClearSelected() {
        selectedPos = NOT_SELECTED;
        selectedRepeat = NOT_SELECTED;
        selectedMultiRepeat = NOT_SELECTED;
        notifyDataSetChanged();
    }

    /**
     * Static because header binding needs nothing from the adapter. It only caches the header's
     * views.
     */
    private static class HeadViewHolder extends RecyclerView.ViewHolder {

        private TextView plc, srn, ayc;
        private LinearLayout ln_headsurah1;
        private ImageView im;


        private HeadViewHolder(View itemView) {
            super(itemView);
            plc = (TextView) itemView.findViewById(R.id.place);
            srn = (TextView) itemView.findViewById(R.id.suraname);
            ayc = (TextView) itemView.findViewById(R.id.ayacount);
            im = (ImageView) itemView.findViewById(R.id.bismillah_img);
            ln_headsurah1 = (LinearLayout) itemView.findViewById(R.id.ln_headsurah1);
        }

    }

    /**
     * Non-static so the click handler can read mPreferences and the adapter's current listener.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder {

        private CustomTextView text1;
        private TextView text3, text4, indicator_aya_sura, textpages, startrepeat, endrepeat;
        private ImageView in, rn;
        private LinearLayout ln_surahview, ln_surahlistview, ln_surah, ln_bottom, ln_linebottom;

        private ListViewHolder(View itemView) {
            super(itemView);

            in = (ImageView) itemView.findViewById(R.id.ivPlay);
            rn = (ImageView) itemView.findViewById(R.id.ivRepeat);
            indicator_aya_sura = (TextView) itemView.findViewById(R.id.indicator_aya_sura);
            text1 = (CustomTextView) itemView.findViewById(R.id.text1_quran);
            text3 = (TextView) itemView.findViewById(R.id.text_latin);
            text4 = (TextView) itemView.findViewById(R.id.text_arti);
            startrepeat = (TextView) itemView.findViewById(R.id.ivstartrepeat);
            endrepeat = (TextView) itemView.findViewById(R.id.ivendrepeat);
            ln_surahview = (LinearLayout) itemView.findViewById(R.id.ln_surahview);
            ln_surah = (LinearLayout) itemView.findViewById(R.id.ln_surahlist);
            ln_surahlistview = (LinearLayout) itemView.findViewById(R.id.ln_surahlistview);
            ln_bottom = (LinearLayout) itemView.findViewById(R.id.ln_bottom);
            ln_linebottom = (LinearLayout) itemView.findViewById(R.id.ln_linebottom);
            textpages = (TextView) itemView.findViewById(R.id.text_bottompages);

            // The click mode is fixed when the holder is created. A preference change reaches only
            // holders created after it.
            if (mPreferences.getShortOnClick()) {
                itemView.setOnClickListener(v1 -> {
                    if (listener != null) {
                        // The position is read when the click happens, not when the holder was
                        // bound. NO_POSITION appears while the row is being removed or the adapter
                        // is changing, and such clicks are dropped.
                        int position = getAbsoluteAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {

                            // Only the ln_surah block is drawn into the bitmap, not the whole item
                            // view.
                            Bitmap bitmap = loadBitmapFromView(ln_surah);

                            listener.onItemClick(v1, position,bitmap);
                        }
                    }
                });
            } else {
                itemView.setOnLongClickListener(v12 -> {
                    if (listener != null) {
                        int position = getAbsoluteAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {

                            Bitmap bitmap = loadBitmapFromView(ln_surah);

                            listener.onItemClick(v12, position,bitmap);
                        }
                    }
                    // Returning true consumes the long press, so no normal click follows.
                    return true;
                });
            }
        }
    }

    /**
     * Renders a view into a new bitmap of its current size. The view must already be laid out with
     * non-zero width and height, since Bitmap.createBitmap rejects zero dimensions.
     */
    private static Bitmap loadBitmapFromView(View view) {
        Bitmap returnedBitmap;
        try {
            // API 21 and later use ARGB_8888 at 4 bytes per pixel. Older versions use RGB_565 at 2
            // bytes and no alpha, e.g. 1000×200 px takes 800 KB instead of 400 KB.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            } else {
                returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
            }

            Canvas canvas = new Canvas(returnedBitmap);
            view.draw(canvas);
            return returnedBitmap;

        } catch (java.lang.OutOfMemoryError e) {
            return null;

        }

    }

    /**
     * Copies each character and swaps every digit for the table entry at its value. For example,
     * "12" gives chars[1] followed by chars[2]. Callers pass String.valueOf of an int, so a minus
     * sign passes through unchanged.
     */
    private String ConvertArabic(String value) {
        char[] chars = new char[]{'\u0660', '\u0661', '\u0662', '\u0663', '\u0664', '\u0665', '\u0666', '\u0667', '\u0668', '\u0669'};

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) {
                sb.append(chars[value.charAt(i) - '0']);
            } else {
                sb.append(value.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Same mapping as ConvertArabic but with a different ten-character table. For example, "7"
     * gives chars[7].
     */
    private String ConvertArabicQalamPak(String value) {
        char[] chars = new char[]{'\u06F0', '\u06F1', '\u06F2', '\u06F3', '\u06F4', '\u06F5', '\u06F6', '\u06F7', '\u06F8', '\u06F9'};

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) {
                sb.append(chars[value.charAt(i) - '0']);
            } else {
                sb.append(value.charAt(i));
            }
        }
        return sb.toString();
    }

}
