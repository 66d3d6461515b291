/*
 * Shows a grid of build options for one product variant and sends the chosen layout on to the next
 * screen. On each resume a loading dialog appears while startLoadingInformations runs on a
 * background thread, and its callback posts what 5 or arg1 4 to the handler. what 5 makes the
 * handler call loadProductData. That method reads the product and variant from the intent extras,
 * sets the step caption and starts a second thread. The thread fetches build info and the price,
 * converting the price when the incoming currency code differs from the stored one, then reports
 * arg1 3 (fill price and grid) or 4 (show the retry dialog). A tap on a grid cell builds a
 * CustomizeProduct from the build info and starts the upload or color-style screen for a result.
 */
package print.io;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.ConvertedCurrency;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.Product;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.AppResources.Anim;
import unnamed.AppResources.Id;
import unnamed.AppResources.Layout;
import unnamed.AppResources.Strings;
import unnamed.PhoneCaseAdapter;
import unnamed.LoadingDialog;

public class ActivityChooseGridLayout extends ActivitySideMenu {
     private GridView gridView;
     private PhoneCaseAdapter optionsAdapter;
     private Product product = null;
     private ProductVariant productVariant;
     private ProductBuildInfoResponse buildInfoResponse;
     private TextView textViewStep2;
     private LoadingDialog dialogLoading;
     private String priceText;
     private View dialogPleaseTryAgain;
     /**
      * Created with the activity, so its messages are handled on the thread that built the
      * activity. Each message first dismisses the loading dialog. what and arg1 are checked in two
      * separate switches, so one message could act in both. Messages that arrive while
      * isActivityActive is false are dropped, and the dialog stays up.
      */
     private Handler messageHandler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
               if (isActivityActive) {
                    dialogLoading.dismiss();
                    switch (msg.what) {
                         // what 5 comes only from the success callback in onResume.
                         // sendEmptyMessage leaves arg1 at 0, so the second switch does nothing
                         // for it.
                         case 5:
                              loadProductData();
                              break;
                    }
                    switch (msg.arg1) {
                         case 3:
                              // priceText was already formatted to two decimals by the loader
                              // thread; here it only goes through currency.format before display.
                              formatAndSetPriceText(currency.format(priceText));
                              // The adapter is rebuilt on every success message from the options
                              // in the latest buildInfoResponse.
                              optionsAdapter = new PhoneCaseAdapter(ActivityChooseGridLayout.this, buildInfoResponse.getOptions());
                              gridView.setAdapter(optionsAdapter);
                              break;
                         case 4:
                              dialogPleaseTryAgain.setVisibility(View.VISIBLE);
                              break;
                    }
               }
          }
     };

     /**
      * Runs on the handler's thread, after onResume's loading step succeeds. The fields product,
      * productVariant, currency and selectedCountry are set here. The background thread and the
      * grid tap listener both read them later.
      */
     protected void loadProductData() {
          Intent intent = getIntent();
          String prodString = intent.getStringExtra("product");
          try {
               // If the extra is not valid JSON, product keeps its previous value (null on the
               // first run), and the caption below is left unchanged.
               product = new Product(new JSONObject(prodString));
          } catch (JSONException e) {
               e.printStackTrace();
          }

          if (product != null) {
               // The caption is chosen by product id. Ids that match no branch keep whatever text
               // the layout gives textview_step_2.
               if (product.getId() == Constants.ProductIds.ACRYLIC_PRINTS || product.getId() == 42 || product.getId() == Constants.ProductIds.WOOD_PRINTS) {
                    textViewStep2.setText(Strings.step_3_acrylic);
               } else if (product.getId() == Constants.ProductIds.SHOWER_CURTAIN || product.getId() == Constants.ProductIds.BEACH_BAG || product.getId() == 62) {
                    textViewStep2.setText(Strings.step_1_design);
               } else if (product.getId() == Constants.ProductIds.COLOR_STYLE_CASE || product.getId() == 47) {
                    textViewStep2.setText(Strings.step_2);
               }
          }

          String productVariantString = intent.getStringExtra("product_variant");
          try {
               // A parse failure here leaves productVariant at its previous value; the thread
               // below then calls getSku on it.
               productVariant = new ProductVariant(new JSONObject(productVariantString));
          } catch (JSONException e) {
               e.printStackTrace();
          }

          // Currency and country are kept as JSON strings in shared preferences. They are re-read
          // on each load, so a change made on another screen shows up after the next resume.
          currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
          selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));

          // Network calls run off the main thread. Results go into the fields buildInfoResponse,
          // priceText and product, and the handler reads them once the message arrives.
          new Thread() {
               @Override
               public void run() {
                    Message msg = new Message();
                    // stays 4 (error) unless the build info was loaded
                    msg.arg1 = 4;
                    try {
                         Intent intent = getIntent();
                         String productString = intent.getStringExtra("product");
                         // Parsed again inside the try, so a JSON failure here skips the
                         // build-info request and leaves arg1 at 4.
                         product = new Product(new JSONObject(productString));
                         // Build info is requested by the variant's SKU and the current language.
                         // A ClientProtocolException, IOException or JSONException from it lands
                         // in the outer catches.
                         buildInfoResponse = RestClient.getProductBuildInfo(productVariant.getSku(), ActivityChooseGridLayout.this, getLanguage());
                         try {
                              // The product is re-parsed and then swapped for the entry in
                              // productsAll with the same id, if one exists. Later code therefore
                              // uses that list's object. The inner catch keeps a parse failure
                              // here from blocking the price step.
                              product = new Product(new JSONObject(productString));
                              if (productsAll != null)
                                   for (int i = 0; i < productsAll.size(); i++)
                                        if (productsAll.get(i).getId() == product.getId()) {
                                             product = productsAll.get(i);
                                             break;
                                        }
                         } catch (JSONException e) {
                              e.printStackTrace();
                         }

                         String priceCurrencyCode = getIntent().getStringExtra("selected_canvas_price_currency_code");
                         // No conversion when the extra has no code or the code matches the stored
                         // currency, ignoring case. The amount is formatted in the default locale:
                         // 12.5 becomes "12.50", or "12,50" under a comma locale. A missing price
                         // extra defaults to 0, giving "0.00".
                         if (priceCurrencyCode == null || priceCurrencyCode.equalsIgnoreCase(currency.getCode())) {
                              priceText = String.format("%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0));
                         }
                         else {
                              // The amount sent always has a point as its decimal mark.
                              priceText = String.format(Locale.US, "%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0));
                              // If conversion fails, the error goes on to the outer catch, so
                              // arg1 stays 4 and no unconverted amount is shown.
                              ConvertedCurrency convertedCurrency = RestClient.convertCurrency(priceCurrencyCode, currency.getCode(), priceText, ActivityChooseGridLayout.this);
                              // The converted amount is formatted back in the default locale, so
                              // the handler gets the same two-decimal form as the no-conversion
                              // branch.
                              priceText = String.format("%.02f", convertedCurrency.getPrice());
                         }
                         // Reached only when build info (and any conversion) loaded without an
                         // exception.
                         msg.arg1 = 3;

                    } catch (ClientProtocolException e) {
                         e.printStackTrace();
                    } catch (IOException e) {
                         e.printStackTrace();
                    } catch (JSONException e) {
                         e.printStackTrace();
                    }
                    // Sent after success or after any of the three caught exceptions. The handler
                    // then dismisses the dialog and shows either the grid (arg1 3) or the retry
                    // dialog (arg1 4).
                    messageHandler.sendMessage(msg);
               }

          }.start();
     }

     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
          // 48059 is the request code the grid tap passes to startActivityForResult. When that
          // screen returns RESULT_OK, this screen passes RESULT_OK to its own caller and finishes,
          // so the chain of screens unwinds. Any other result keeps this screen open.
          switch (requestCode) {
               case 48059:
                    if (resultCode == RESULT_OK) {
                         setResult(RESULT_OK);
                         finish();
                    }
                    break;
               default:
                    super.onActivityResult(requestCode, resultCode, data);
          }
     }

     @Override
     public void onBackPressed() {
          // Back first closes the coming-soon overlay if it is showing. Only a second press leaves
          // the screen, using a left-to-right slide.
          if (findViewById(Id.item_coming_soon).getVisibility() == View.VISIBLE) {
               findViewById(Id.item_coming_soon).setVisibility(View.GONE);
          } else {
               super.onBackPressed();
               overridePendingTransition(Anim.slide_in_left, Anim.slide_out_right);
          }
     }

     public void onClickBack(View v) {
          onBackPressed();
     }

     public void onClickFeatureProducts(View v) {
          startActivity(new Intent(this, ActivityFeaturedProducts.class));
     }

     @Override
     public void onClickHelp(View v) {
          TextView textViewHelp = (TextView) findViewById(Id.item_help).findViewById(Id.textview_help);
          TextView textViewBoldItalicHelp = (TextView) findViewById(Id.item_help).findViewById(Id.textview_help_bold);
          // Texts are set only when the help view exists. The panel is made visible below in
          // either case.
          if (textViewHelp != null) {
               // Canvas help is the default. Product ids not listed below keep this text and
               // title.
               textViewHelp.setText(getString(Strings.help_text_canvas_choose_options_2));
               textViewBoldItalicHelp.setText(getString(Strings.canvas_title));
               // Reads product, which is set only once loadProductData has run.
               int productId = product.getId();
               if (productId == Constants.ProductIds.WOOD_PRINTS) {
                    textViewHelp.setText(getString(Strings.help_product_wood_prints_step_3_4));
                    textViewBoldItalicHelp.setText(getString(Strings.wood_prints_title));
               } else if (productId == Constants.ProductIds.SHOWER_CURTAIN) {
                    textViewHelp.setText(getString(Strings.help_product_shower_curtain_1_2));
                    textViewBoldItalicHelp.setText(getString(Strings.shower_curtain_title));
               } else if (productId == 57) {
                    textViewHelp.setText(getString(Strings.pop_up_choose_options_1_2));
                    textViewBoldItalicHelp.setText(getString(Strings.phone_case_title));
               } else if (productId == 47) {
                    textViewHelp.setText(getString(Strings.help_product_acrilic_block_3_4));
                    textViewBoldItalicHelp.setText(getString(Strings.acrylic_block_title));
               } else if (productId == Constants.ProductIds.BEACH_BAG) {
                    textViewHelp.setText(getString(Strings.help_product_beach_bag_1_2));
                    textViewBoldItalicHelp.setText(getString(Strings.beach_bag_title));
               } else if (productId == 42) {
                    textViewHelp.setText(getString(Strings.help_product_metal_print_3_4));
                    textViewBoldItalicHelp.setText(getString(Strings.metal_prints_title));
               } else if (productId == Constants.ProductIds.ACRYLIC_PRINTS) {
                    textViewHelp.setText(getString(Strings.help_product_acrylic_print_3_4));
                    textViewBoldItalicHelp.setText(getString(Strings.acrylic_prints_title));
               }else if (productId == 62) {
                    textViewHelp.setText(getString(Strings.help_product_mousepad_1_2));
                    textViewBoldItalicHelp.setText(getString(Strings.mousepad_title));
               }
          }
          findViewById(Id.item_help).setVisibility(View.VISIBLE);
     }

     @Override
     public void onClickOk(View v) {
          // The retry dialog is hidden before the base class handles the same OK click.
          if (dialogPleaseTryAgain.isShown()) {
               dialogPleaseTryAgain.setVisibility(View.GONE);
          }
          super.onClickOk(v);
     }

     @Override
     public void onClickShoppingCart(View v) {
          startActivity(new Intent(this, ActivityShoppingCart.class));
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // The side menu layout is set as the content behind the main view. textViewPrice is a
          // field of the parent class, filled here so formatAndSetPriceText can use it.
          setContentView(Layout.activity_framed_prints_third_grid);
          setBehindContentView(Layout.side_menu);
          dialogPleaseTryAgain = findViewById(Id.dialog_please_try_again);
          textViewPrice = (TextView) findViewById(Id.textview_price);
          textViewStep2 = (TextView) findViewById(Id.textview_step_2);

          findViewById(Id.layout_help).setVisibility(View.GONE);

          dialogLoading = new LoadingDialog(this);

          gridView = (GridView) findViewById(Id.gridview_phone_case);
          // The listener reads buildInfoResponse, product and productVariant. A tap is meaningful
          // only after the loader thread has reported arg1 3.
          gridView.setOnItemClickListener(new OnItemClickListener() {
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CustomizeProduct customizeProduct;
                    ProductBuildInfo mask = null, image = null;
                    // The mask and image always come from option 0's first space, whatever cell
                    // was tapped. If several entries share a type, the last one in the list wins.
                    ArrayList<ProductBuildInfo> allBuildInfos = buildInfoResponse.getOptions().get(0)
                              .getProductBuildInfoSpaces().get(0).getProductBuildInfos();
                    for (int i = 0; i < allBuildInfos.size(); i++) {
                         if (allBuildInfos.get(i).getType() == ProductBuildInfoType.DESIGN) {
                              mask = allBuildInfos.get(i);
                         } else if (allBuildInfos.get(i).getType() == ProductBuildInfoType.IMAGE) {
                              image = allBuildInfos.get(i);
                         }
                    }
                    // With no DESIGN entry in option 0, the tap does nothing.
                    if (mask != null) {
                         customizeProduct = new CustomizeProduct("ID", mask.getWidth(), mask.getHeight(),
                                   mask.getBackgroundImageUrl(), image, mask);
                         ArrayList<CustomizeProductSubimage> subimages = customizeProduct.getSubimages();
                         // Sub-image rectangles come from the tapped option's first space. Every
                         // non-DESIGN entry adds its x1, y1, x2, y2 box. For example, tapping cell
                         // 2 whose entries are DESIGN, IMAGE, IMAGE adds two rectangles.
                         ArrayList<ProductBuildInfo> productBuildInfos = buildInfoResponse.getOptions().get(position)
                                   .getProductBuildInfoSpaces().get(0).getProductBuildInfos();
                         for (int i = 0; i < productBuildInfos.size(); i++) {
                              if (!productBuildInfos.get(i).getType().equals(ProductBuildInfoType.DESIGN)) {
                                   subimages.add(new CustomizeProductSubimage(productBuildInfos.get(i).getX1(),
                                             productBuildInfos.get(i).getY1(), productBuildInfos.get(i).getX2(),
                                             productBuildInfos.get(i).getY2()));
                              }
                         }
                         // One overlay is added, using the mask's overlay image.
                         customizeProduct.getOverlays().add(new CustomizeProductOverlay(mask.getOverlayImageUrl()));
                         Intent intent = null;
                         // The next screen and its color extras are picked by product id; the
                         // values -2 and -1 are passed on as they stand. The shower curtain and
                         // color style case go to ActivityCaseColorStyle. They carry the variant's
                         // price and the stored currency code under the same extra keys this
                         // screen reads its price from.
                         if (product.getId() == Constants.ProductIds.WOOD_PRINTS || product.getId() == Constants.ProductIds.CANVAS_GRID || product.getId() == Constants.ProductIds.CANVAS_GRID_ALTERNATE) {
                              intent = new Intent(ActivityChooseGridLayout.this, ActivityImageUpload.class);
                              intent.putExtra("selected_color", -2);
                              intent.putExtra("selected_color_type", -1);
                         }else if (product.getId() == 42 || product.getId() == Constants.ProductIds.ACRYLIC_PRINTS) {
                              intent = new Intent(ActivityChooseGridLayout.this, ActivityImageUpload.class);
                              intent.putExtra("selected_color", Color.WHITE);
                              intent.putExtra("selected_color_type", -1);
                         } else if (product.getId() == 47 || product.getId() == 62) {
                              intent = new Intent(ActivityChooseGridLayout.this, ActivityImageUpload.class);
                              intent.putExtra("selected_color", Color.BLACK);
                              intent.putExtra("selected_color_type", -1);
                         } else if (product.getId() == Constants.ProductIds.BEACH_BAG) {
                              intent = new Intent(ActivityChooseGridLayout.this, ActivityImageUpload.class);
                              intent.putExtra("selected_color", Color.BLACK);
                              intent.putExtra("selected_color_type", -1);
                         }else if (product.getId() == Constants.ProductIds.SHOWER_CURTAIN) {
                              intent = new Intent(ActivityChooseGridLayout.this, ActivityCaseColorStyle.class);
                              intent.putExtra("selected_canvas_price",
                                        productVariant.getPriceInfo().getPrice());
                              intent.putExtra("selected_canvas_price_currency_code",
                                        currency.getCode());
                         } else if (product.getId() == Constants.ProductIds.COLOR_STYLE_CASE) {
                              intent = new Intent(ActivityChooseGridLayout.this, ActivityCaseColorStyle.class);
                              intent.putExtra("selected_canvas_price",
                                        productVariant.getPriceInfo().getPrice());
                              intent.putExtra("selected_canvas_price_currency_code",
                                        currency.getCode());
                         }
                         // Product, variant and layout are passed as JSON strings. The product and
                         // product_variant keys are the same ones loadProductData reads here.
                         intent.putExtra("product", product.toString());
                         intent.putExtra("product_variant", productVariant.toString());
                         intent.putExtra("customize_product", customizeProduct.toJson().toString());
                         // The result comes back to onActivityResult under this request code.
                         startActivityForResult(intent, 48059);
                    }
               }
          });
     }

     @Override
     protected void onResume() {
          super.onResume();
          // Shown on every resume. The handler dismisses it when the loading callback's message
          // arrives, and again when the build-info thread reports.
          dialogLoading.show();
          new Thread(new Runnable() {
               @Override
               public void run() {
                    // Runs off the main thread; on success, message 5 makes the handler call
                    // loadProductData. On failure arg1 4 shows the retry dialog.
                    startLoadingInformations(getIntent(), new ProductVariantsCallback() {
                         @Override
                         public void onResult(boolean result) {
                              if (result) {
                                   messageHandler.sendEmptyMessage(5);
                              } else {
                                   // arg1 4 with what 0, so only the retry-dialog branch of the
                                   // handler runs.
                                   Message msg = new Message();
                                   msg.arg1 = 4;
                                   messageHandler.sendMessage(msg);
                              }
                         }
                    });
               }

          }).start();
     }

}
