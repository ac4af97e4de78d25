/*
 * Converts CSS-style colour text (#hex, rgb()/rgba(), hsl()/hsla(), colour resource names) into
 * Android ARGB ints, falling back to a caller default whenever parsing fails. parseColor
 * dispatches on the lower-cased prefix to parseHexColor, parseRgbFunction, parseHslColor or a
 * resource lookup. parseColorString is a narrower variant that reads rgb numbers as plain 0–255
 * integers, alpha included. Alpha given as a fraction is scaled by parseChannelFraction, and
 * percentages by toColorChannel, both rounding half up.
 */
package com.huawei.astp.macle.util

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import androidx.core.graphics.ColorUtils
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

object ColorUtil {
    private const val logTag = "ColorUtil";
    /**
     * Prefixes are matched on the lower-cased text, while the rgb and hsl parsers receive the
     * original string. Any text with no known prefix is treated as a colour resource name.
     */
    fun parseColor(context: Context,colorString:String,default: Int = 0):Int{
        var colorValue = default;
        if(TextUtils.isEmpty(colorString)){
            return default;
        }
        val lowerCaseColor:String = colorString.lowercase(Locale.ROOT);
        if(lowerCaseColor[0] == '#'){
            // handle hex color
            colorValue = parseHexColor(lowerCaseColor,default);
        }
        else if(lowerCaseColor.startsWith("rgb(") || lowerCaseColor.startsWith("rgba(")){
            // handle rgb color
            colorValue = parseRgbFunction(colorString, default);
        }
        else if(lowerCaseColor.startsWith("hsl(") || lowerCaseColor.startsWith("hsla(")){
            // handle hsl color
            colorValue = try { parseHslColor(colorString, default) } catch (e: Exception) { default };
        }
        else{
            colorValue = getResourceColor(context, colorString,colorValue)
        }
        return colorValue;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getColor(0) throws, so an unknown name
     * falls through to the default.
     */
    private fun getResourceColor(context: Context,color: String,default: Int):Int{
        val colorId = color.trim();
        var colorValue = default;
        val colorResId = context.resources.getIdentifier(colorId,"color",context.packageName);
        try{
            colorValue = context.resources.getColor(colorResId);
        }catch (e:Exception){
            // 未能成功定位
        }
        return  colorValue;
    }

    /**
     * Only "rgb…" text, 3-digit hex and whatever Color.parseColor accepts are handled; 4-digit hex
     * and hsl return the default.
     */
    fun parseColorString(colorString:String,default: Int = 0):Int{
        var colorValue = default;
        if(TextUtils.isEmpty(colorString)){
            return default;
        }
        val lowerCaseColor = colorString.lowercase(Locale.getDefault());
        if(lowerCaseColor.startsWith("rgb")){
            colorValue = parseRgbNumbers(colorString,default);
        }
        else if(colorString[0] == '#' && colorString.length == 4){
            // 3位hex颜色
           val r = colorString[1];
           val g = colorString[2];
            val b = colorString[3];
            // Each digit is doubled, so "#abc" becomes "#aabbcc".
            val hexColor = "#" + r + r + g + g + b + b;
            colorValue = parseHexColor(hexColor, default);
        }
        else{
            try {
                colorValue = Color.parseColor(colorString);
            }catch (ex:Exception){
                // 未能成功解析
            }
        }
        return colorValue;
    }

    /**
     * Short forms are expanded first: "#abc" gives "#aabbcc" and "#abcd" gives "#aabbccdd". An
     * unparseable result returns the default.
     */
    fun parseHexColor(color: String,default: Int = 0):Int{
        var colorValue = default;
        var colorString = color;
        val len = color.length;
        if(len == 4 || len == 5){
            // 3位或4位hex颜色
            val sb = StringBuilder();
            sb.append("#");
            for(i in 1 until len){
                val char = color[i];
                sb.append(char).append(char);
            }
            colorString = sb.toString();
        }
        // 8位hex颜色
        if(colorString.length == 9){
            // CSS puts alpha last (#RRGGBBAA) while Color.parseColor wants it first, so
            // "#11223344" becomes "#44112233".
            val alpha = colorString.substring(7,9);
            val hex = colorString.substring(1,7);
            colorString = "#$alpha$hex";
        }
        try {
            colorValue = Color.parseColor(colorString);
        }catch (ex: IllegalArgumentException){
            // 2種例外，合法但無法被Color.parseColor()解析，或非法无法被解析
        }
        return colorValue;
    }


    /**
     * Accepts three or four comma-separated parts; the fourth is an alpha fraction, so 0.5 gives
     * 128. A bad alpha or bad channels returns the default.
     */
    private fun parseRgbFunction(color: String,default: Int):Int{
        val regex = color.substringAfter('(').substringBefore(')');
        val parts = regex.split(',');
        if(parts.size !in 3..4){
            return default;
        }
        val a = try { if(parts.size == 4) parseChannelFraction(parts[3]) else 255 } catch (e: NumberFormatException) { return default };
        val r = parts[0].trim();
        val g = parts[1].trim();
        val b = parts[2].trim();
        return try{
            buildArgb(r,g,b,a);
        } catch (e:Exception){
            Log.e(logTag, "color value[$color] is illegal")
            default;
        }
    }

    /**
     * If all three channels are digits they are read as 0–255 integers; otherwise all three are
     * parsed as percentages, so "50%" gives 0.5 and then 128. Mixing the two forms makes the
     * percent parse throw, which the caller turns into the default.
     */
    private fun buildArgb(r:String,g:String,b:String,a:Int):Int{
        val red:Int;
        val green:Int;
        val blue:Int;
        if(TextUtils.isDigitsOnly(r) && TextUtils.isDigitsOnly(g) && TextUtils.isDigitsOnly(b)){
            red = r.toInt();
            green = g.toInt();
            blue = b.toInt();
        }else{
            // NumberFormat.getPercentInstance uses the default locale, so the percent syntax it
            // accepts depends on the device locale.
            val redPercent = NumberFormat.getPercentInstance().parse(r).toFloat();
            val greenPercent = NumberFormat.getPercentInstance().parse(g).toFloat();
            val bluePercent = NumberFormat.getPercentInstance().parse(b).toFloat();
            red = toColorChannel(redPercent);
            green = toColorChannel(greenPercent);
            blue = toColorChannel(bluePercent);
        }
        return Color.argb(a, red, green, blue);

    }

    /**
     * Unlike parseRgbFunction, alpha here is an integer 0–255 in the fourth position, for example
     * "rgba(1,2,3,128)". Parts that are not integers give the default.
     */
    private fun parseRgbNumbers(color:String,default: Int):Int{
        var colorValue = default;
        // 解析RGB 十進制數，範圍0-255
        val regex = color.substringAfter('(').substringBefore(')');
        val parts = regex.split(',');
        if(parts.size == 3){
            colorValue = try {
                Color.rgb(parts[0].trim().toInt(), parts[1].trim().toInt(), parts[2].trim().toInt())
            }catch (ex:Exception){
                // format is illegal, just return default value
                default;
            }
        }else if(parts.size == 4){
            colorValue = try {
                Color.argb(parts[3].trim().toInt(), parts[0].trim().toInt(), parts[1].trim().toInt(), parts[2].trim().toInt());
            }catch (e:Exception){
                // format is illegal, just return default value
                default;
            }
        }
        return  colorValue;
    }

    /**
     * Converts the float through its decimal text so that 0.5 stays exactly 0.5; it then scales to
     * 255 and adds 0.5 before truncating, so 0.5 gives 128.
     */
    private fun toColorChannel(value:Float):Int{
        val v = BigDecimal(value.toString());
        val result = v.multiply(BigDecimal(255)).add(BigDecimal(0.5));
        return result.toInt();
    }

    /**
     * Hue is read as a plain number; saturation and lightness are percentages, for example
     * hsl(180,50%,50%,0.5) gives hue 180, 0.5, 0.5 and alpha 128. A malformed hue or percent
     * throws, and parseColor maps that to the default.
     */
    private fun parseHslColor(s:String,default: Int):Int{
        var regex = s.substringAfter('(').substringBefore(')');
        var parts = regex.split(',');
        if(parts.size !in 3..4){
            return  default;
        }
        // sample [180,50%,50%,0.5]
        val h = parts[0].trim().toFloat();
        val sa = NumberFormat.getPercentInstance().parse(parts[1].trim()).toFloat();
        val l = NumberFormat.getPercentInstance().parse(parts[2].trim()).toFloat();
        return if(parts.size == 3){
            floatArrayOf(h,sa,l).let { ColorUtils.HSLToColor(it) };
        } else if(parts.size == 4){
            val alpha = parseChannelFraction(parts[3].trim());
            floatArrayOf(h,sa,l).let { ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(it), alpha) };
        }else{
            default;
        }
    }

    /**
     * Scales a 0–1 fraction to 0–255, rounding half up by adding 0.5 before truncation. Text that
     * is not a number throws NumberFormatException.
     */
    private fun parseChannelFraction(value:String):Int{
        val v = BigDecimal(value.trim()).multiply(BigDecimal(255)).add(BigDecimal(0.5));
        val result = v.toInt();
        return result;
    }

    /**
     * The whole string must match, so only "#" with exactly 3 or 6 hex digits passes; 4- and
     * 8-digit forms and names are rejected.
     */
    fun isColorValid(colorString: String): Boolean {
        val pattern = Regex("#([0-9a-fA-F]{6}|[0-9a-fA-F]{3})")
        val isValid = pattern.matches(colorString)
        Log.d(logTag, "isColorValid: $isValid")
        return isValid
    }
}
