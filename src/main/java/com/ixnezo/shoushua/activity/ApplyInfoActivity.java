package com.ixnezo.shoushua.activity;

/**
 * A card or loan offer's application or progress page, the extra "url", under the page's own title.
 */
public class ApplyInfoActivity extends DetailsWebActivity {
}
