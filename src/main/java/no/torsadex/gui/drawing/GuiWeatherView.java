/*
 * Shows a single weather icon for one GUI element, picked from the element's symbol table by the
 * forecast symbol number. The constructor builds the image view and then calls updateGuiControl,
 * which finds the weather handler keyed by the element's url, takes the forecast period returned
 * by getValidForecast(null), stores its symbol number and calls updateImages to swap the image.
 */
package no.torsadex.gui.drawing;

import android.graphics.Color;
import android.widget.RelativeLayout;

import no.torsadex.Debugger;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.gui.GuiSymbol;
import no.torsadex.handlers.WeatherHandler;

public class GuiWeatherView extends GuiBaseView {
    private GuiElement element;
    private int symbolNumber;

    @Override
    public void updateImages() {
        GuiState state = element.getGuiStateForMatchType(GuiState.MatchType.DEFAULT);

        // The image only changes when the default state's text format holds a "%st:" symbol table;
        // symbolNumber is 0 until a forecast is stored.
        if (symbolNumber >= 0 && state.textFormat.contains("%st:")) {
            GuiSymbol symbol = element.root.getSymbolInTable(state.textFormat, symbolNumber);
            if (symbol != null) {
                iconView.changeImageTo(symbol.imageName, this);
            }
        }
    }

    @Override
    public void updateGuiControl() {
        WeatherHandler handler = element.root.weatherHandlers.get(element.url);

        if (handler == null) {
            Debugger.e("weather", "No handler for " + element.url);
            return;
        }

        // With no valid forecast the previous symbol number and image are kept.
        WeatherHandler.ForecastPeriod forecast = handler.getValidForecast(null);

        if (forecast != null) {
            symbolNumber = forecast.symbolNumber;
            updateImages();
        } else {
            Debugger.e("weather", "No forecast found for current period");
        }
    }

    public GuiWeatherView(GuiElement element) {
        this.element = element;
        guiBase = element;

        RelativeLayout.LayoutParams imgLayout = new RelativeLayout.LayoutParams(this.element.imgW, this.element.imgH);
        imgLayout.setMargins(this.element.imgX, this.element.imgY, 0, 0);
        this.iconView = new GuiImageView(this, element.root.getGuiActivity(), null, imgLayout);
        contentView = iconView.imageView;
        contentView.setOnTouchListener(this);

        if (element.backgroundColor != Color.TRANSPARENT) {
            contentView.setBackgroundColor(element.backgroundColor);
        }

        // This must come after iconView is created, since updateImages draws into it.
        updateGuiControl();
    }

}
