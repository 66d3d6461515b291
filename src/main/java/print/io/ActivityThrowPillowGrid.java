/*
 * Shows a product's variants as a two-column picker grid split into a zipper section and a sewn
 * section, then forwards the chosen variant to a layout chooser. Each onResume shows a loading
 * dialog and starts a background thread that calls startLoadingInformations; its callback posts
 * message 5 on success or arg1 2 on failure to uiHandler. Message 5 runs loadVariants, which reads
 * currency and country from preferences, resolves the product, sorts the variant strings from the
 * intent into the two lists and posts arg1 1 (build the grid) or arg1 2 (show the retry notice)
 * back to the same handler. Clicking a cell stores its variant and starts the chooser for a
 * result, and an OK result finishes this screen with OK too.
 */
package print.io;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;
import print.io.view.TextViewFontLight;

import unnamed.AppResources.Anim;
import unnamed.AppResources.Color;
import unnamed.AppResources.Drawable;
import unnamed.AppResources.Id;
import unnamed.AppResources.Layout;
import unnamed.AppResources.Strings;
import unnamed.UrlImageLoader;
import unnamed.LoadingDialog;

public class ActivityThrowPillowGrid extends ActivitySideMenu {

    /**
     * Set from the clicked cell's tag by either click listener and read by openChooseLayout; it
     * stays null until a cell is clicked.
     */
    private ProductVariant selectedProductVariant;

    /**
     * Cleared with removeAllViews before each grid build, so a reload on a later onResume replaces
     * the rows instead of adding more.
     */
    private LinearLayout mainScrollLayout;

    /**
     * Made visible on an arg1 2 message and hidden again by onClickOk.
     */
    private View tryAgainView;

    /**
     * Shown on every onResume and dismissed by every message the handler receives while the
     * activity is active.
     */
    private LoadingDialog loadingDialog;

    /**
     * Filled by loadVariants; each parsed variant lands in at most one of the two lists.
     */
    private ArrayList<ProductVariant> zipperVariants;

    private ArrayList<ProductVariant> sewnVariants;

    private UrlImageLoader imageLoader;

    /**
     * Stays null until loadVariants parses it; openChooseLayout and onClickHelp dereference it.
     */
    private Product product = null;

    /**
     * The weight sum of 2 pairs with the cells' width 0 and weight 1, so two cells split the row
     * evenly and a lone last cell fills only the left half.
     */
    private LinearLayout createRowLayout() {
        LinearLayout ll = new LinearLayout(ActivityThrowPillowGrid.this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setWeightSum(2);
        return ll;
    }

    /**
     * The handler uses the looper of the thread that builds the activity, so messages from the
     * loading thread are handled there. Messages that arrive while isActivityActive is false are
     * dropped, and the dialog is then left showing.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isActivityActive) {
                loadingDialog.dismiss();
                // 5: loading of the product information has finished
                if (msg.what == 5) {
                    loadVariants();
                } else
                    switch (msg.arg1) {
                        case 1:
                            // Starts from an empty container so repeated loads never stack grids.
                            mainScrollLayout.removeAllViews();
                            LayoutInflater inflater = getLayoutInflater();

                            TextViewFontLight tv = new TextViewFontLight(ActivityThrowPillowGrid.this);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LayoutParams.FILL_PARENT,
                                    LayoutParams.WRAP_CONTENT);
                            lp.bottomMargin = 3;
                            lp.topMargin = 2;
                            tv.setLayoutParams(lp);
                            tv.setGravity(Gravity.CENTER);
                            tv.setPadding(7, 1, 7, 7);
                            tv.setText(Strings.step_1_throw_pillow);
                            tv.setTextColor(0xff333333);
                            tv.setTextSize(18f);
                            mainScrollLayout.addView(tv);

                            // One-pixel separator under the step heading.
                            View line = new View(ActivityThrowPillowGrid.this);
                            lp = new LinearLayout.
                                    LayoutParams(LayoutParams.FILL_PARENT, 1);
                            lp.topMargin = 2;
                            line.setLayoutParams(lp);
                            line.setBackgroundColor(getResources().getColor(Color.step_separator));
                            mainScrollLayout.addView(line);

                            // Green header for the zipper section, centred horizontally by the
                            // layout gravity.
                            tv = new TextViewFontLight(ActivityThrowPillowGrid.this);
                            lp = new LinearLayout.
                                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            lp.bottomMargin = 10;
                            lp.gravity = Gravity.CENTER_HORIZONTAL;
                            tv.setLayoutParams(lp);
                            tv.setGravity(Gravity.CENTER);
                            tv.setPadding(40, 7, 40, 7);
                            tv.setText(Strings.with_zipper);
                            tv.setTextColor(android.graphics.Color.WHITE);
                            tv.setTextSize(16f);
                            tv.setBackgroundColor(getResources().getColor(Color.green));
                            mainScrollLayout.addView(tv);

                            // ll holds the open row. It is null before the first pass, and i == 0
                            // always creates a row, so the addView below never gets null.
                            LinearLayout ll = null;
                            // create table list pillow sizes
                            for (int i = 0; i < zipperVariants.size(); i++) {
                                // An even index opens a new row. With three variants, i=0 opens
                                // row A, i=1 fills and adds A, and i=2 opens row B, which is added
                                // right away because it is the last index. B then holds one
                                // half-width cell.
                                if (i % 2 == 0) {
                                    ll = createRowLayout();
                                }

                                View item = inflater.inflate(Layout.grid_item_throw_pillow, null);
                                ImageView imageview = (ImageView) item.findViewById(Id.imageview_pillow);
                                TextView pillowSize = (TextView) item.findViewById(Id.textview_pillow_size);
                                TextView pillowPrice = (TextView) item.findViewById(Id.textview_pillow_price);

                                // The cell's progress view travels as the image view's tag, and
                                // the image view is then handed to the image loader.
                                imageview.setTag(item.findViewById(Id.progress));
                                Option option = findPillowSizeOption(zipperVariants.get(i));
                                // A variant with no Pillow Size option keeps the layout's own
                                // image and size text, but still shows its price below.
                                if (option != null) {
                                    imageLoader.display(option.getImageUrl(), imageview, Drawable.icon_iphone, 400);
                                    String sizeText = option.getValue();
                                    // The country code is compared case-insensitively. "US" or
                                    // "us" keeps the option's plain value, while any other country
                                    // shows the cm value whenever it is not empty.
                                    if (!selectedCountry.getCode().equalsIgnoreCase("us") && !option.getCmValue().equals(""))
                                        sizeText = option.getCmValue();
                                    pillowSize.setText(sizeText);
                                }
                                pillowPrice.setText(zipperVariants.get(i).getPriceInfo().getFormattedPrice());
                                item.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                // The tag carries the variant, so the shared click listener can
                                // tell which cell was tapped.
                                item.setTag(zipperVariants.get(i));
                                item.setOnClickListener(zipperItemClickListener);
                                ll.addView(item);

                                // The row is added after it gets its second cell, or as soon as
                                // its single cell is the last one. An empty list adds no rows, and
                                // only the header is shown.
                                if (i % 2 == 1 || (i % 2 == 0 && i == zipperVariants.size() - 1))
                                    mainScrollLayout.addView(ll);
                            }

                            // Separator and header for the sewn section, built the same way as the
                            // zipper section.
                            line = new View(ActivityThrowPillowGrid.this);
                            lp = new LinearLayout.
                                    LayoutParams(LayoutParams.FILL_PARENT, 1);
                            lp.topMargin = 10;
                            line.setLayoutParams(lp);
                            line.setBackgroundColor(getResources().getColor(Color.step_separator));
                            mainScrollLayout.addView(line);

                            tv = new TextViewFontLight(ActivityThrowPillowGrid.this);
                            lp = new LinearLayout.
                                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            lp.bottomMargin = 10;
                            lp.gravity = Gravity.CENTER_HORIZONTAL;
                            tv.setLayoutParams(lp);
                            tv.setGravity(Gravity.CENTER);
                            tv.setPadding(40, 7, 40, 7);
                            tv.setText(Strings.without_zipper);
                            tv.setTextColor(android.graphics.Color.WHITE);
                            tv.setTextSize(16f);
                            tv.setBackgroundColor(getResources().getColor(Color.green));
                            mainScrollLayout.addView(tv);

                            ll = null;
                            // create table list pillow sizes
                            for (int i = 0; i < sewnVariants.size(); i++) {
                                if (i % 2 == 0) {
                                    ll = createRowLayout();
                                }

                                View item = inflater.inflate(Layout.grid_item_throw_pillow, null);
                                ImageView imageview = (ImageView) item.findViewById(Id.imageview_pillow);
                                TextView pillowSize = (TextView) item.findViewById(Id.textview_pillow_size);
                                TextView pillowPrice = (TextView) item.findViewById(Id.textview_pillow_price);

                                imageview.setTag(item.findViewById(Id.progress));
                                Option option = findPillowSizeOption(sewnVariants.get(i));
                                if (option != null) {
                                    imageLoader.display(option.getImageUrl(), imageview, Drawable.icon_iphone, 400);
                                    String sizeText = option.getValue();
                                    if (!selectedCountry.getCode().equalsIgnoreCase("us") && !option.getCmValue().equals(""))
                                        sizeText = option.getCmValue();
                                    pillowSize.setText(sizeText);
                                }
                                pillowPrice.setText(sewnVariants.get(i).getPriceInfo().getFormattedPrice());
                                item.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                item.setTag(sewnVariants.get(i));
                                item.setOnClickListener(sewnItemClickListener);
                                ll.addView(item);

                                if (i % 2 == 1 || (i % 2 == 0 && i == sewnVariants.size() - 1))
                                    mainScrollLayout.addView(ll);
                            }
                            break;
                        case 2:
                            // Load failure leaves the current grid and shows the retry notice.
                            tryAgainView.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
            }
        }
    };

    private View.OnClickListener zipperItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The variant comes from the tag set when the grid was built.
            selectedProductVariant = (ProductVariant) view.getTag();
            // Marks the tapped cell before the next screen opens.
            view.setBackgroundResource(Drawable.bg_blue_phone_type);
            Log.i("ActivityThrowPillowGrid", "selectedProductVariant:" + selectedProductVariant.toString());
            openChooseLayout();
        }
    };

    private View.OnClickListener sewnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same steps as the zipper listener. The separate instance exists only because each
            // section gets its own listener.
            selectedProductVariant = (ProductVariant) view.getTag();
            view.setBackgroundResource(Drawable.bg_blue_phone_type);
            Log.i("ActivityThrowPillowGrid", "selectedProductVariant:" + selectedProductVariant.toString());
            openChooseLayout();
        }
    };

    /**
     * Returns the first option named "Pillow Size", ignoring case, or null when there is none. The
     * grid then skips its image and size text.
     */
    public Option findPillowSizeOption(ProductVariant variant) {
        for (Option option : variant.getOptions()) {
            if (option.getName().equalsIgnoreCase("Pillow Size")) {
                return option;
            }
        }
        return null;
    }

    /**
     * Requires product, selectedProductVariant and currency to be set by loadVariants and a click.
     * The product and variant are passed as their toString forms, with the price and currency code
     * alongside. Request code 48059 is the one onActivityResult checks.
     */
    public void openChooseLayout() {
        Intent intent = new Intent(ActivityThrowPillowGrid.this, ActivityChooseGridLayoutTwoScollViews.class);
        intent.putExtra("product", product.toString());
        intent.putExtra("product_variant", selectedProductVariant.toString());
        intent.putExtra("selected_canvas_price", selectedProductVariant.getPriceInfo().getPrice());
        intent.putExtra("selected_canvas_price_currency_code", currency.getCode());
        startActivityForResult(intent, 48059);
        overridePendingTransition(Anim.slide_in_right, Anim.slide_out_left);
    }

    protected void loadVariants() {
        // Hides the price text and overlay buttons and shows the info icon before the lists are
        // built.
        findViewById(Id.textview_price).setVisibility(View.INVISIBLE);
        findViewById(Id.overlay_buttons_id).setVisibility(View.GONE);
        findViewById(Id.imageview_info).setVisibility(View.VISIBLE);

        SharedPreferences settings = getSharedPreferences();
        // Currency and country come from stored strings, with an empty string as the default when
        // a key is absent. selectedCountry is read later by the size-text choice.
        String currencyString = settings.getString("currency", "");
        currency = Currency.fromJsonString(currencyString);

        String countryString = settings.getString("country", "");
        selectedCountry = Country.fromJsonString(countryString);

        String productString = getIntent().getStringExtra("product");
        try {
            // The product is parsed from the intent extra. On a JSONException only the stack trace
            // is printed, and product keeps its previous value, which is null on the first load.
            product = new Product(new JSONObject(productString));
            // When productsAll has an entry with the same id, that object replaces the freshly
            // parsed one, and the scan stops at the first match.
            if (productsAll != null) {
                for (int i = 0; i < productsAll.size(); i++) {
                    if (productsAll.get(i).getId() == product.getId()) {
                        product = productsAll.get(i);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = new Message();

        ArrayList<String> productVariantsString = getIntent().getStringArrayListExtra("product_variants_string_array");
        // A missing variant extra skips classification and sends arg1 2. Both lists then keep
        // their previous contents, which are null before any successful load.
        if (productVariantsString != null) {

            ProductVariant productVariant;

            // Fresh lists on each load, so variants from an earlier resume are not carried over.
            sewnVariants = new ArrayList<>();
            zipperVariants = new ArrayList<>();

            for (String variant : productVariantsString) {
                try {
                    productVariant = new ProductVariant(new JSONObject(variant));
                    // Only the first "Pillow Type" option decides the list, and the loop breaks on
                    // it whatever its value. "Zipper" or "Sewn" (ignoring case) picks a list, and
                    // any other value drops the variant. A variant string that fails to parse is
                    // skipped with a stack trace.
                    for (Option o : productVariant.getOptions()) {
                        if (o.getName().equalsIgnoreCase("Pillow Type")) {
                            if (o.getValue().equalsIgnoreCase("Zipper")) {
                                zipperVariants.add(productVariant);
                                break;
                            } else if (o.getValue().equalsIgnoreCase("Sewn"))
                                sewnVariants.add(productVariant);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            msg.arg1 = 1;
        } else {
            msg.arg1 = 2;
        }

        // Handled by the same handler. arg1 1 builds the grid from the lists just filled, and arg1
        // 2 shows the retry notice.
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chooser's request code is handled here. RESULT_OK is passed up and this screen
        // closes, while any other result leaves the grid open. Other request codes go to the base
        // class.
        if (requestCode == 48059) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the coming-soon panel if it is visible. Otherwise it performs normal
        // back navigation with the reverse slide animation.
        if (findViewById(Id.item_coming_soon).getVisibility() == View.VISIBLE) {
            findViewById(Id.item_coming_soon).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            overridePendingTransition(Anim.slide_in_left, Anim.slide_out_right);
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickFeatureProducts(View view) {
        startActivity(new Intent(ActivityThrowPillowGrid.this, ActivityFeaturedProducts.class));
    }

    @Override
    public void onClickHelp(View view) {
        // Both help views are looked up inside the help item. The bold title view is assumed
        // present whenever the body view is found.
        TextView textViewHelp = (TextView) findViewById(Id.item_help).findViewById(Id.textview_help);
        TextView textViewHelpBold = (TextView) findViewById(Id.item_help).findViewById(Id.textview_help_bold);
        if (textViewHelp != null) {
            // Generic canvas texts are set first and then replaced when the product id is the
            // throw pillow id. This needs product to be non-null.
            textViewHelp.setText(getString(Strings.help_text_canvas_choose_options_2));
            textViewHelpBold.setText(getString(Strings.canvas_title));
            if (product.getId() == Constants.ProductIds.THROW_PILLOW) {
                textViewHelp.setText(getString(Strings.help_product_throw_pillow_1_2));
                textViewHelpBold.setText(getString(Strings.throw_pillow_title));
            }
        }
        findViewById(Id.item_help).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickOk(View view) {
        // Hides the retry notice before the base class handles OK.
        if (tryAgainView.isShown()) tryAgainView.setVisibility(View.GONE);
        super.onClickOk(view);
    }

    @Override
    public void onClickShoppingCart(View view) {
        startActivity(new Intent(ActivityThrowPillowGrid.this, ActivityShoppingCart.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views only. Loading starts in onResume, so it repeats each time the screen
        // returns to the foreground.
        super.onCreate(savedInstanceState);
        setContentView(Layout.activity_throw_pillow_grid);
        // The side menu layout is placed behind the main content.
        setBehindContentView(Layout.side_menu);

        tryAgainView = findViewById(Id.dialog_please_try_again);
        loadingDialog = new LoadingDialog(ActivityThrowPillowGrid.this);
        mainScrollLayout = (LinearLayout) findViewById(Id.linearLayoutMainScroll);

        imageLoader = new UrlImageLoader(this);
        // The help layout starts hidden.
        findViewById(Id.layout_help).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismissed by whichever message the loading thread or loadVariants posts.
        loadingDialog.show();
        // Loading runs off the UI thread. A successful load posts message 5, a failed one arg1 2
        // (the retry notice); either dismisses the dialog.
        Thread t = new Thread(new Runnable() {
            public void run() {
                startLoadingInformations(getIntent(), new ProductVariantsCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // Message 5 sends the handler into loadVariants, which then posts the
                            // grid or retry message.
                            uiHandler.sendEmptyMessage(5);
                        } else {
                            Message msg = new Message();
                            msg.arg1 = 2;
                            uiHandler.sendMessage(msg);
                        }
                    }
                });
            }
        });
        // Each resume starts a new loading thread, independent of any earlier one.
        t.start();
    }
}
