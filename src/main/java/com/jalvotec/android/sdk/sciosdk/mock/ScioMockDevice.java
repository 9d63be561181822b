/*
 * Implements a ScioInternalDevice subclass that completes every operation without any radio or
 * hardware. Identity getters return constants, and status queries report a device that is
 * connected, idle and needs no calibration. Reading getters build ScioInternalReading objects from
 * fixed text blocks. Connect, calibrate, scan and resetLed each start a new thread per call and
 * report success through the handler. readBattery answers synchronously, and several other
 * commands return State.EXECUTING without ever touching their handler. The class declares no
 * instance fields and its lifecycle methods and callback setters do nothing, so calls may come in
 * any order and connection state never changes.
 */
package com.jalvotec.android.sdk.sciosdk.mock;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalDeviceBatteryHandler;
import com.jalvotec.android.sdk.model.ScioCalibrationReading;
import com.jalvotec.android.sdk.model.ScioInternalBattery;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;

/**
 * Device stand-in that answers every request with fixed data and no hardware.
 */
public class ScioMockDevice extends ScioInternalDevice {
    /**
     * Returned by getBleId for every instance, whatever device the object was created for.
     */
    private static final String BLE_ID = "bleId";
    /**
     * Returned by getAddress instead of the address passed to the constructor, so every instance
     * reports the same address.
     */
    private static final String ADDRESS = "address";
    /**
     * Fixed identifier returned by getId; every instance shares it, so callers that key data by
     * device id cannot tell two instances apart.
     */
    private static final String ID = "A037524B47DF738C";
    /**
     * Returned unchanged by getImage2SpecTag; it is not parsed or checked anywhere in this class.
     */
    private static final String I2STAG = "20150812:PRODUCTION";

    /**
     * The address goes only to the superclass constructor; this class never reads it back, so
     * getAddress still returns the ADDRESS constant.
     */
    public ScioMockDevice(Context context, String address) {
        super(context, address);
    }

    /**
     * Reports a connection without connecting: a worker thread is started only to post onConnected
     * to the main looper. As a result the callback always runs later, on the main thread, never
     * inside this call. The handler must be non-null, and a null one throws NullPointerException
     * only when the posted runnable runs.
     */
    @Override
    public void connect(final ScioDeviceConnectHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Handler bound to Looper.getMainLooper() moves the callback from the worker
                // thread onto the main thread, so UI code in onConnected can touch views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onConnected();
                    }
                });
            }
        }).start();
    }

    /**
     * Always true, even after disconnect, because the disconnect methods below do nothing.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Returns State.EXECUTING at once and calls onSuccess later on a new worker thread, not the
     * main thread. A handler that updates UI has to switch threads itself, unlike the connect
     * callback.
     */
    @Override
    public State calibrate(final ScioDeviceCalibrateHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess();
            }
        }).start();
        return State.EXECUTING;
    }

    /**
     * Each call builds a fresh ScioInternalReading from the three fixed blocks below and hands it
     * to the handler wrapped in a new ScioReading. The reading is created on the calling thread
     * before the worker starts, so any exception from its constructor surfaces to the caller
     * rather than the worker. The final argument is false here but true in getLastWhiteReference,
     * and those are the only two differences from that method.
     */
    @Override
    public State scan(final ScioDeviceScanHandler handler) {
        // First of three multi-line text blocks, joined with + and each line ending in a newline,
        // which are passed in order as sample, dark and sampleGradient.
        String sample = "AAAAAHEKfKJeix1/tQrRYJjYCTPQsA4uGyYXQRZ9u6KlGXCbb6Nm9JVtOgv3xhRWaKnqWEu+9Fnz\n" +
                "zkXB9mAi8/9b//BGRaMzQo/7KO7JQv52FN7CtZpdLQCPSG82ZVrwtbC6yRpUzmOW44s629KrANGB\n" +
                "rdBkj/gVPJ0uTyEVQu6W8cQ8Z8OwDMIar6rJ6WyoDWvma0Y5fQ1tNiYhQsyXs1x6GnifqacjlCPI\n" +
                "E7uzW0sF7RnTfJ+lIRWo3/UZqkK1zCiBXvEofLhLUshSUl6FvnlsQfrVpgZt7UFtxWPhVksWbBUd\n" +
                "vGUgXiAXEvJiV/zkYpG88qkhJV4nO8CNwV5/bKVv4P7QcDUfCI+P97z8K05M7tb0mXY1r5yr8fs3\n" +
                "3yzeFzDsgvVTZY6rVxWRaw1yMYtFb2MmIgu75FSUDddXpyFcpUT3teKch+bnACgYUtc8Oh0dmVYz\n" +
                "Nf42lFxeOzt1Zs6gnon8eAHwcS3/FVXfPIsVXv/1eNyRdK3gqQS4WogVSgsaIUZvOvMn+MJbhED0\n" +
                "x+DRuofXtug5aiBAmdt7jb8VavTZ8IOe/pg9IvVSSG0vQAPYn2rD6z9lp6BqMc9RlCO1KWqRZRLA\n" +
                "OPNTIVS8La5eXNc7D5DBk3JI34ZB6zKNVFEMPx942bmEx9LGMhVveIrSsOoTXph77f6Ryuxq3JDz\n" +
                "h6Em0A+7onO+T6Sd01d1LU6DMMWvMQDhcm902HSjvwf0bl5uTZJJeHDMTVk4v8GDZGioOX409MCA\n" +
                "5dQZ6r9I2tCaIqi0XU58yjdAdLLhetxHze+g5BwKT7KvqnUKIek2jn4oeDoFKCi+Gv3JLisGGNXL\n" +
                "rZiwBb8TwGQ4QUkWh2YTNGAmZkAViT382jzveCgm6puxG5F4SwYwP+M4BZtglKAiyXE9S/zgmFPO\n" +
                "ryVYQ4JVYex+BCsOPFhAPEP1jZ8xzPABPsUM5eXK6n7j9TQ9fLfW3yo4zec5VE+tWGRLuIYUhEea\n" +
                "guawwqYgz/XHElZ5EAfVDnthapgfIAYBpVpeDX0jD7ENFMGQpqk1RnjCb03klxy4YtrgDeG58ULQ\n" +
                "dSR2ES5bA4+xYezq881kSSSU9GHDDP/Ii/H1KS0qDU81ssL43zqvXdwLym2oPXPuszsRrmOVH+hK\n" +
                "5WoHcWmRSK3WuzJbBQTnyTW+WtVSViSJXgK8DS6Ur1cFQ8KGYYPp6eINA7WMZl1ewl7vhECRGul+\n" +
                "E3dJNgc1YDBmfAcGPDfWscwBjs6ntDQXK+ZPlkQit9COFd5ESjVPS9zijx/agf1pr5Bj6Bq1unyZ\n" +
                "q9US2K+J+HsfOZ+Bfsgh9WsuzgHLvNy0cZO7y03rv4SaP/FzSLpyhcTNLhjJLoGlyS49UV+m91sB\n" +
                "vs5Y1Lcg6NC1JDalBEszzhTPciflq8cwSwssN9aczBRjdRxpU4PaOPYM2b1RsKwP0qCYH/D/LW2d\n" +
                "AXOmcoCyb5zbm/OeW737BVpZJFF+dKtpgSWcXUtLteZ0Pj8UcRpFdJ4kxAS72c1T/k4Xbr6O2pfd\n" +
                "tdKtIwsnbTwXVNB19I56dm7GLdPQmPmvipCihJeLgOe7GboZtrq60BjSGh9XKiG8ul87W0hFTu/N\n" +
                "PYJ2OxR0bjZ6fBZ02PNv5Q1Xx1i0gIDeq6acQ4epI9+8jhx+iZCAt5OTssdhmg+gW6gZMwU0wB8R\n" +
                "eUuofw9NDHrCTanZ6b5r55h6iK17y2/Sn6c9N1zYkTOpTiq/J12ot10oxkhjdxMHwNlYA9quWlbQ\n" +
                "rrro9Mf3c4bVmSJEPBvAJKqsl9Nomyt8B6tgYXZylCzMbI7Fjix7lF36TwDBAat9nowGv8PTubmG\n" +
                "zu559/GuTn5Q7kB3L+QFxZMfbJqf+ZHojHTIY2nu3LLl6x4um6oG5Ep/QT+6vmzO/UvRea8gZUqs\n" +
                "/9E5GuTt61qTnqh9NlGEfYywQ9PnYuhNHpK5JvjP/JZoLmUUCdrW5QSub4R3THdz8vTFouL8Jcmg\n" +
                "0PLC6+EcAZDgszRHGDGcZlHaDtFaB/WrAwNCQWBSqXIqJFBCX+/xe7dW+JBdICo3dvaynz0TbMS2\n" +
                "auxYA8b7ryEOMCQKREjtRMOpcwf8P2ADlYzYZHuDGUPaTijMFNzM0zdxwBWfw2s0Mgwot5VdsNym\n" +
                "Y7mHMaAU9Op3f/6yR0gczY86Lw8DXOj/KFLl3525FkBasAj5opYWFB5UNyut327gb/9UzWm4IZ8I\n" +
                "38EwLxLGTSv7BOyeAl6i8gqilW3XIcJww0XEQXg67USDELmFZVH7KWAmZ7aB+F5ZBMLrltkfo2GP\n" +
                "1AJlaR20EyaCkTCRd2a2lHX0IPEffpnxVoA4hNe0Z2rnxOMPdgq6G+jrFpmAJJBG9WTsLjIVyobu\n" +
                "GobBMBZF6GJPbo0a/blWvNnIsWddPcQ+udD8dTfL4AiI\n";
        // Second block, passed as the dark argument of the reading.
        String dark = "AAAAAGk0wIV862IKjd4UxVxLxZjwOoH3AstNDOzMfNWyK6Y7CTL3mtumioVpQrFIuaEgmR0Vlr8O\n" +
                "ugqfuE1v7OHz8cdW3bSy+wOGLiI11s6wJQxGPgnd4Q9ouGXvvqfCpu9Ne0UdptYgRmdN6X3WbUjX\n" +
                "Ijo3Ul+bOiPw4jofyc3Vsg0clzXZTPf/xZuBQszqM9soRFM3uW5ydWdYdlwgsk2p4n6lGIgVD1QH\n" +
                "rjKSkic6/OT0U4MoVuBQ2Q9/qkX3qUnRJ5wZ5xuNrikw3dY2tR5xkcpxFDJQA1CWPM4LMN+k+Ewk\n" +
                "EaMcTzMYlllUzsJBKAhZ7yyIVA+8yce3SdsJ1C5pjl7s1wuRZKIfAcdvDsPDIs3BxDUq7L6Wo0Dx\n" +
                "GavK2qaxcgFL2epvcLDwly3zZqSaOE4GiA9G4W8gvk5hZtLpin5LlZCRgb81dx5LdLI9FtrQ+LsB\n" +
                "+koA0LM5BZV4MQywipwS+OSQfVRseBrqr/EsNQOFoBwI2m2r5AH+yvq5YE8g8ef1i71DSGLCGpUo\n" +
                "Pd67acyCIEcRxp9+L1E3DrBA2NGZq5J9Tu6/Rfz50lLVhza6xDnjQyDz+80DgsOBGEwf5NMdUTh4\n" +
                "Y8gJDcybjALflJPshXPV8hlCW+h93iuB2GCJATDRfTCeZ5u3oXfqy3mGe61kGC150IGVYOwwGyvt\n" +
                "YV1EwUu1x98Jzh87uo2JmlWUtI/QKo3QZPaSYx1XDlmFF5oPnb/lCUxQwKz83TIx7JWheOMf+YLI\n" +
                "0iGA/V9wMGT5O7h4nZWnJCqkUTNY7O5fQHt78IJxZPLTLB4WA9hjUvTy5YYYOXiWvawjUNXJ9OzE\n" +
                "kFLlmT0GCMiZ5NrkQRp2Hle7TrbN7j4FoRWm8HdYgpE2NbnjOyCAwwByunDweB1wSq0Cl6SovUuJ\n" +
                "u0CcQKvIP5JQlGdYpRO3HewdTSoQZfART82z7jnNulE4E0EQC+7oa9VXSjbjNPk/SP/ML5NH2nrq\n" +
                "42ewkFcS1phuQxKjXTuu2dFvItMQU796GGuJe5RbvwTQw35ijVhmva30ZYEKEQNNUqoYwlAxPb5Y\n" +
                "9BiAwZahHnYrj5VE9zwieXHq4q4pcpEC3ZtY3in/I73l7ADXuwd9qwJvoy5PZRCy9v2vpEGgk9N6\n" +
                "/8mRB9fRh2A3RL4BOYdYXRs25z/1Q1Tr86GTnGRiBxcW6vbg5/0I1wDh2Qa/wxj9drpD4yIc+d/W\n" +
                "n5AkThYxJASbAwz0RC7uzIToH7jhlnQyd+OpbAsk8poRSlQlay4T2wTsJYhM4t0h5InQ129rUFVW\n" +
                "uxPGrypTbA6816wjNoRWQlXeDyxKv8kW4YeYZ1Ot6F/+tbWNY88wRvTdTMiADL10c9QoCIQzJjPS\n" +
                "VkhHVLoVzRy3eYmka9AkkOtfOvVwjqDT9lX4WUHxPPYdnMJyMZXwJrFsjZ6pvz/vQaas29M4ckwG\n" +
                "5W5OIK9/dKnjkSK6pkGwGpl+NbgOeA+fi3EGkyKng1MqZ8xZrtPX4J1+UNpTOkzLGZ3xDCN3pH/9\n" +
                "80nHkKkaLvQaVEKin+2q1aSOUuCSSC90jp8F1kXPIoTkARn4p+pb3ilO8mQr0oRkiTW/RSCahaSV\n" +
                "WyhyYnGeeGW+VV3X6AlvPeFIRsVd4pBoY9+ZFQ0jhdm9jBl/yTKosE+xUQUyfHfuyLkYthlsTQ5s\n" +
                "Lm30wpwFV8DAHLeu3Ll09j2+OzuxFj3ND3BDu+5CDI0dKiQ62AmT7sSQhv+qZ0MjLOV2C44Z+oE5\n" +
                "ncYB2MwX3KuMSz/y5HQzfY7P9YC5/WRYGnNGdHjBew4qqFVKCFxIuwTgr11uXqLAeoPzd5LAcEwb\n" +
                "0GMn/CczqKb9ac7+FLJxSdGilIMJvKTUGhew0QY1Dxwug/EFjvRi5mkQZGCiWdcNS4Li0sGrsLdT\n" +
                "f2dAw+OZ3R16j4yTboT987HDzBbPXCzsFuMJMjcuxey9TUAfmFZZHdOZ8ef9c6/DcIWr7LEayHMf\n" +
                "w+X04JaloM9/23VH0SuGgw317Mh2qDiWYkDjzsgzIOhlAkqvLmTdHM8H3e1E0Xl45L8cCGSaVY7T\n" +
                "0ft2oSdsO+4SVjrIG5K6iREpgZCmKy7UtVHuTNt7ftZpLIs1cN3DBLpXumZOAZZmC2MubgFyM2Bu\n" +
                "fJ3s/Mo5AEVajUzFtif5clrOShaFlrpixf7yD3AKSK3wooc+B279MRBO0vhwqY9qTOGd1odbs68Q\n" +
                "tGg2kh9cChGEozNzsBmzCD8gUYZ3m0jkQysn0Nbhk4Emxg7Zxpp8/bkD6KrjjFoDRubGFxtCT2se\n" +
                "/p8PXIrS8M5g/au3JkfMbhhSX/nxNwOAOLzLoxumeyy9aS4E+OXZsen13oab+Pl+o+D1g9MvgUov\n" +
                "w7osm7fxHj7uQkHKA0L9xYF4/gpfTubOYLdwtCcX/CEV\n";
        // Third block, passed as the sampleGradient argument; the reading constructor receives all
        // three blocks unchanged.
        String sampleGradient = "AAAAAMtrGrerQc9IvrxZD5CCPhTC0DKWQDMUOs/WRURy8AOuRqV0ntPmZy7J7VjmM6gqV170GDAa\n" +
                "/DYqK3b9rsyLgq2a67nn845+JtdrrxYPsn+0o3Isj/LQBc/aVNwOptjeZSSMDbWNiVMM9OyWRTKM\n" +
                "xnRLSemBDDpw7YFiKFQUZAA5jIsdh/rRld2nmj6AheCcPEOKpDaiHCBH/rh/lHQefVK0LlBHEKdq\n" +
                "zjwFhXZMHbNblIQV4CE/zaiNbYLKJLShBm868+qQVsjbQf4me2rQ3EOxgrOWGZW49faVZEimzwgS\n" +
                "ozly/ifPW2iG4QMw7dDB7Zb7VawpWyxSnc8ExKCj+7gvslyIe0fXNZweOzuCxcuRSg7ewdi+aUht\n" +
                "RG/yIWvUZhF4L4Tk/E/Q/wvA9O+rx8d+IyRpYxqjbMaYrvrI0LCmZmo8LzKZrA0IEIyDiDrCqyGA\n" +
                "8LmKdsFIRDd3yMGJeK3YU49iZpl7mHSixpQqhxO/vBCn4+vhdaK6muaW/dWTGN0JDonj7zsk9ldL\n" +
                "KA4WPVisYiacyw8uS12s+JlTDF6VB5k+pKQwkcLpwc98OCKODaNnxq07LfI7HeAdDicQlwNxJTEF\n" +
                "oYajM7j2SojueJ7XF2+M2i8rDCJlcwwvGvMA5L7wBuVXlvprgxi9tQ2s0bLfGNEu19OYhfmRqu9i\n" +
                "JbJZ9d2SOtwV6Ao8AmJt02yjw+pKbXndqvkQJJM2URZH/5VQEBw4a04TCp53gdg9DLNkzr+J4oxl\n" +
                "8adasfvGRYTauHe8tMZrptNtXjbDRlXWXztS8GPP1HYAX/82x/owToZbWpSlZX+mhx0yfVh0b7Eq\n" +
                "hUoxGiv7lmkhE99Ph0hnoy03H5xuVTItSNf62fb/pp5pPSDtgjvKQRbuJkx2PJQX9/V0IlQNG1KK\n" +
                "UBYHR+/97i7rXpD7zpHtFRTch3siZ3wTiGUMN+98iCL2iyrMaQYBil7uZ7uRzstBHxU2EjMjEWOH\n" +
                "/ij6N9OA0jztssB52R4Wn/kW6caLL9OCIe+jJ25c0iqk3SZFBUkVMhsUO8IJAIB0Ddf3qHcuqre/\n" +
                "DdnzBZvabUpqXG7kNVmkwc+RD16Gt6gpBaLziZUBfWbkGiL4qnqx0UTOwPXYAhxujn6vaR539Rol\n" +
                "PHmUL+JBnMlHxa7UbqzfGU3b9vg5i6/bAuIBi1zDNMjdoowQfabsLJXkoW3L6MVmQb3Wev+Slrvy\n" +
                "z2kc45FB+ffTzJ/dPhUyA1BxQf3z4iAPYHXwCk7+xlbNPEUyO3vw88naqZDv7v/Wa1cO3m9+Gc6O\n" +
                "Lq/wVsgdaQa5TbK54j9TaRcgGqb6UkuCq+rVRDSC4JQv6i5ZhxmL3UYtlYTgUSE3UhhC3K+jc1oI\n" +
                "PEANLEQqWVcj8CmQmrRGZZQjGX1C+iFX1swOA6Fpp1+No2Nsd0GGy7WTnI1DqWPy5STWPP5RqiRB\n" +
                "/7c36pBrFxKmfC4ydkt+j0rqhpwiP+uJ2icdQPjnBq2kVIKHNX6PhBubb7MdBF34O8XUIhBP+/Wx\n" +
                "cYprYBusgxtL10VjD6+29DNYEzBS+tj753fJMXg+ZnDRi5M0t/hQ0eUk0tZ4rbzTleagc6KU28FD\n" +
                "0ALMJldDEAG5E9zR4RTxLvhNFBg2RcGNJM6ueIuxrhPwF6KgtMG+XfaX/gKT5gDTvVSyZOKR3PwW\n" +
                "NmKfEaqQF/R7HW006cbKVbveXRptKgWOWwttEOxfLxPmUDgox5SO4QL6oUq0IMSXr9kdBTxFMakw\n" +
                "k4hUaHAs/l3wN0UJvZsgOVdsydszegvdzrik8twV6LObRh7iPeY/l3q3B7DNs2gjglsf5ZZrAMSF\n" +
                "OwS3z40RGhZRt3bjAdUAQJzGHOuZpwTc0g+NecsbkOmwpOAAuYNzUjY+3To2IdnzqMGM12gs/z7w\n" +
                "ZFoMwhCWNAUAaw75BKGvwvRV1NX6HBCALt3PNHZFEIsd7xwBNxm4kDKKqJPNfM5ApnLAUUF05CiU\n" +
                "ZB0sgbQmuSjoAJ5KFH2tzmM1lK/HE2L4NK+JrK5ayooNCZ8Uo7ABRsQ5oEmBT5r/PM6Z9NyEBpo4\n" +
                "fE5mJZkk0mmJUVolgfhhLkKSzR7GOFqO3iKO+pgyFVJ4EOwdmrm5E7DDOk67qe6O+xPq/MEBLg/M\n" +
                "IvyUADMJg5Z/b074jVhPf3y/t4M3V10JyeHm+U2hV8raF8ZTv7EniO/LOwN796yFXitSCtU6zzcA\n" +
                "0idz\n";
        // Declared final so the anonymous Runnable below can capture it.
        final ScioInternalReading scioReading = new ScioInternalReading(this, sample, dark, sampleGradient, false);

        // Success is delivered on a new worker thread, so scan returns State.EXECUTING before
        // onSuccess runs and the handler must not assume the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess(new ScioReading(scioReading));
            }
        }).start();

        return State.EXECUTING;
    }

    /**
     * Always NO_NEED, so callers that branch on this status never take a calibration path for this
     * device.
     */
    @Override
    public CalibrateStatus isCalibrationNeeded() {
        return CalibrateStatus.NO_NEED;
    }

    /**
     * Builds a new ScioInternalReading on every call from a second set of fixed blocks, with the
     * final flag set to true. Repeated calls return distinct objects that hold the same text, so
     * comparing them by identity fails.
     */
    @Override
    public ScioInternalReading getLastWhiteReference() {
        String sample = "AAAAAGuQIIT2lK4eW4IOuDF2lWq8gp8Hp9cqOUrQeC1qDCFKJL7pIrXso6Aes7Zvi/NyfLZNjZ6K\n" +
                "NempiLr2Jvux/Byb4Mt6NYWMotpm/cJj9iNmstdJ8pqUB4o+jVO+BH+4EWS7nwNGOvfgu+RbSlZA\n" +
                "GEH3kkxv/ELV3Qi+NC3aK/iUl/oqt5zw8lAO/MgjNaQzhATZXh2xFY5tWVx3/FQLGDVb8dU5euWa\n" +
                "RdWey+q6KJfXHnUaA1y5Fz0ejQSbX6/om5jagS2znPMGL1l4EZ2eTa7iQAiVyQxQyRzEhjH05VMV\n" +
                "LfJbIexOG9Iucf2l7CAM79+KnW1IsWC03+yjtcMlblbWtq+k2rydradFLJ3HGIgUIedhxm1E2DQP\n" +
                "fbgocENwSvdhfhQ+RV+G06uDFhi8+oy+a9YwlYOGIOkpglE/DShv70cekUmMnl5+dOz3vs6rnq/c\n" +
                "8/+Gm8/RewXV9FaFw1QacH+RT3mQfl3HuTFMNN3QvmRIMb9q/a7vDPujNfaEWidM0Dsya/iFBiTc\n" +
                "/stGH/HPJILDTn+tvMKn3wq6tRrQBmOyHp0tmNJ7gk5fedGD4EAoW9sOO2YKYqHczrOU0vwJLHQK\n" +
                "aMxUkevFFxgJMnm9rZ9Hv1iMQgo4t9Bm9rwaQUiIOwASQcy7wP72Kh1BhYNl2DqstJ3trXCdRMwz\n" +
                "QqNkzVQoqG7Lej1XEgQ5Yo7umejYboDLYcMX7g7VsFpyhVe99EYkNteF7ZTXz+cG5SG/MZND5TyF\n" +
                "CvE3JG6uGwDl+BRAAwqCZDaP0rxYOINJ9akb1hFEFXbSIN+Z2FFTFK2lhYzlUjCG5zEZMq7GNUnG\n" +
                "rBERiAlVF14N/iaX86u/3KjhjQMMwRGjiYvisQZLng68JK+e92RMebCU08gzucz/g8oHDiEzTzfy\n" +
                "jmbGsm/WxKw09rG/Z5x2rEZqPrB9ucEJh8k9PZsIR2A0QQ40CwUBtKhcJriJUina+/2+rapoWiFl\n" +
                "4ZPncf3KtscgMRvDgp31WcuOdTaiozgvV1fpogYdH4ToctSJPSH3yUBB6K5RmPUryVjemmk57aii\n" +
                "RQ6B6nmpatBADCU0qJa1JzAcudmO1j1IvidlLQ4Q/W59l29sk7yaPMQFg+1/qa9KCNLoco1+wOiO\n" +
                "17kqKdAEgouNTzTTZenJ42fveHhqqbHTdZ9r/suC/ICW90kk9fzPOdU7HLa9huPJIJUhW21361DY\n" +
                "8NPgSk6GqPwQtezqDzPB3Kf70Q6xE5Awx5spMUEkeHPo2uqKYQgDB1/sR0vh5HgLh033xpCxQgXT\n" +
                "SAA2z9EZt/Aenl7xVfPoQWouFesO8zcHNyS4NMJj0Fdq8r2ANEGJRcrTIIH34EmICP835xIuJ0nV\n" +
                "PPu/d44jyFM5tzZ23QoaTWb2wM65KOgQsqiwf5Puwe4rd+Nba7ec24SWpPzVrk30E8GTDQDlf2TW\n" +
                "R8GTUiFfhahVyLxPK+2HkCxkP96PjkY/efydanFr6NohdVbVbt7y4y3tE4PxS5Lp5Z+4oZkey24Z\n" +
                "k5Wiw263ynP229p16kMYDDj98iDQyobKYximRCQYHEEcj8TCDofUfyto8jvGpdnBE2WJOeQPBdxU\n" +
                "Cu1qTJoEcxDeCVp8Od4cK3a+FRAiBmcKUUbdVxKTCBENgBSBWTnT7wbeJ4ihV5kvJAG+pJLyip2l\n" +
                "yl2AncRN5FzGJ8iDqHW4GYTf4ZaiWvhfSXzks+wMRVSTyBuP/ARc6NXtbe/deZ1E6J1tW6u0596w\n" +
                "UeEUlkFimwbbC304nAeV1k+kdBoVg+ovkgnCwXR5lSJnF6pxIRDBaCN14cP+DMMXTUQTZWnepRfl\n" +
                "FolWatEicx8nGA//ywP4XowJEq3lcue0hYXcY6v66iNoX3gCfw6f2SFS+QelV0E59rXQ2dR0rOQA\n" +
                "SsSD3aD7Bpw+27WUdA87O9+RhAoQpT3Nau8G61VM+SPdb25f7vqvBbl8J+pFfdshh+RvcAeoZg6e\n" +
                "Dmmvh0UiUPI4XGob/KDd4qtS935amA0rRO2gEn2FfAYGC/Hc53gFRIiGvJKtwByogJUr1H7lM+Hu\n" +
                "f3FKNqES7ZJX56bkb5xG78GCvrTEGeXuOooczBwixDrdwUdUUDOlIfEDZlRIOKsARlVNkLY86J9p\n" +
                "ULJwMycH4EXv4XpxfnCW2NUCMqoSSHHUlmqo+SzVm4IWKzzOtZK7yCa10FJ1tvtBGNFK8zOgjq+c\n" +
                "As1IS4BTakv+B0NGX+jLT6matMXiw4azT4auDPgEesVVLeRgbY5PWPReHCNrJp6Jaq9/4/FIjuwl\n" +
                "m3XY8ldU+MITMhLZADhucHpiqpb2YFC/JE27cq7zVvD1sy1f34ywV/3V10Vju4i66FVM5XTZmv0g\n" +
                "F/KbIBorK9lsst0FjvBcE4rxXm6z0mDJdK/IaqvQ2WPA\n";
        String dark = "AAAAAEXFdFdPstbN/1pA/h16IDSb1yEyrf9ZU3W7O7sONH2Ss84E/jRKTr5i9WOq9ghO0lpwGaNh\n" +
                "/sPxIbYuPRcUBUi0KsPzTBM8JAs7f3U/bhnW/fVnvz3qnH1nGFbBaB6upS/44yh8wwqCihqyteVh\n" +
                "i6dsupDVpcXCdSvk5Fcy2UitEuhHoYsoiTgXwgHl+9lyPeA2rPlUNvpG+E3cw5VzyHs817acFbOf\n" +
                "TSoU/qLbaeDJFm+FkKetzNOoZo/2SaGvR33hWbhOcm4MNhuznnoMkQRf83KKb1blQpItmsZRoH6k\n" +
                "t5ibS28WMK9Ed7JVYXl2h7Eg//c2tBY15g4KaZQ71lICQALp4nP69VSexesbod0Xe6+ZFHBo74gG\n" +
                "R+d/d/6BdhVTahxQhUSPfu9R0T9+JktERJqPtgOIR9b3SIEYf/KSs8EmEEscp0P74I10Y6Rn5TGB\n" +
                "98HScawQclb0uaQ88YkeAgyQP3Wg70ZygrkyFkGaHD+nV3kuHeJMA/p+A2X2EkfFZgjMtBkxy51z\n" +
                "lhDrDye+snWqfT53h1JpUDTGXCh1TwavoqT9tS6+q4FcGtIMLw0M773KIJxtyLOQjbqtCdSc0ZWg\n" +
                "Rx8X24nBmNZlc8rdlfrHfBwq3XoBZZSSfU42vg30+hwadtsvKjuFmqPlDvVHiw7mNt6lJYyjRx5E\n" +
                "Y9ogAvsh6e5kVbRDqMOs1nGCEtaIF97ApOuLa+8rK1KTn4mUzbQrccmzqy84T4SXoCKv/T2oCM5o\n" +
                "wNBhZb72u4BuiplG9cgOIICuRf+oK6CClNSl54rfsOcd7mGvxceihvsLUo59Vt3PmDa+LfZOhm8U\n" +
                "/QRN3JlLH+UIdFj0j2zv8tBgKa3lU8LB2zMkvvV9qVYYCtneOwxZ+Ez0XqSAX+UgXbwlQM0+asZY\n" +
                "dG+Abvg437L1bKWW/IDDmVYn2IoyaAHWEsXfmxBYBly5eEjNZzAvQQRQXD2nJxncSmeahtGTVRy5\n" +
                "SMaxnM9Cb54yDkI/jqGiHl9k+iAW4mYJ53WvxDLdO/+RNW+wMxa1Ks1+fu0sk9W5cyAUAdib17Mn\n" +
                "dOUobetE2BitKieryE7hJ6w9RoR5dQ0j7BQqWFAIJk53dlGrB6LErpGSc6bipThx4snL2Cupa4vT\n" +
                "XwAroWr+eF/uqAroZOhvy183xSUXKs+AyT/yjXtCVau9YpZzAnD+8iyUTMfyEOSgBR91NfPl2Nob\n" +
                "pW/foqH00Kvhopr+bEa6TI/YZXli1YkJON9ihbKW613/7Lu1p20X/EbYkReRaq5NBXGFcr3YiiEC\n" +
                "mYdza/ulkL0XkANArUX2fo6dvls2fLC5+1Qy3G5/vfMCKfP7chs3/myWgy8fCRtaMmEL6ZF+mAB0\n" +
                "xUCthm2QhAoFr5Tahe+g3aM3e/cmegYY/ie9Q5zTz++xJVHq7Q21/0pmMT7UJDNwvcO2WzF8vdZ8\n" +
                "ry6W8XivB/VT3uShVL0GkiFP+mZlLsh/nLUTQ5X4/+UlVOATHf415s3jNe3VSvmdSFmybLb0tgaD\n" +
                "Q6mRW/xZ/vSxETHuJ89u30VzwQ5fb+rBl96ZI3ILxposr3vGNSaFkPTc5MJ5hj21jzfXMDEW6uoc\n" +
                "7YQxDbIsOEaG/3iStXqak5idUPZklQpfOJtRzCNwnmUJFdXh7gm6uxURzh8K1q0c7HqkSSVV6w+l\n" +
                "DqfeDMURPFWt4OezaDKm9u9ZaUwaOVuvVkxfPKJddTsuGhN/zD4Cs3P6Rn1NW4cwVQxgFIXNn+nN\n" +
                "M087MMLongO3X0Mlq1CIKi3qSXYnq+tI03T4z20W2M8LCvpJ+FmgHoH+JNKj560fAIRbUObjnGkO\n" +
                "Pz086XDCDs6mYCPnTvXkgWmKfqclHYHeM8PY9JgCpK4R5xqRguFDNZP/x+AMJ3k9G9Uwdo65b+3l\n" +
                "wEV8QOT6SZ03h6cF1T7e8F/zYQpxpUQn1s9SCK9ON4MbBg95ZXHmorQH/t/1bwjxDmI8QjsIrklU\n" +
                "okimgBGzyiW/KR5diTsF2bzdbhHaaFY/3vTSNc6hSBQ5uMeKUFSkl/VXho/C3ceVolmDNyf0jYGs\n" +
                "bTQHsEp7f8J2TWWAWllTeZredUuQOJEgEGgyVKCSOZIB0oXHOxfpJKwkE7tBggJADZ45XqnrXye5\n" +
                "Jb9Nw+0YozRlE3yJXTOa8W53R6JEPdqUgZR+1d6nvFirdrTO7F+2QPpdj6WioXptL1Rzk1kzMoM7\n" +
                "/MadVi9Nqigra/sWAdUpgj/NBTip4T+8uQXSpWI0Gn3+zFKyY2869MppTqbrzp1mAYr2ZdwlAdss\n" +
                "oGc5JOESBU92KYy/9urcC8px7SfD7hq7j8Fpdv8Dsr8wJBJg4YB69dInKQ/kwIVQ+xd7o1xYt3S8\n" +
                "QVMu5Tc1LkcUBMUPvYOZsvBDLnHpw6oqjlUX8EB6NRVF\n";
        String sampleGradient = "AAAAADCQS0DdX0Mobhimcynkm7Q5CFiFqoeTsLAJ20KebXIHxgCRj0di9Efj73ihsAyzWoub8q/y\n" +
                "zITK9Me8u5ZtsNpY29lBfPnwO0x48owA+9iR5O7ppjys1np56b2FXuVkwsKWbnE8haGzcL2EiH6w\n" +
                "tVh23wq8BvzBCf4i2aX8MdGQearBZJzqKnZdNk/h9uHBCmCMh/3g05mPVX6PvyCgrhLonEKBoMjn\n" +
                "7/iC/yNY9n/bK49HnV6eAfmvZ6g6VNpZoG5ABuHXKOwE0iwrtUD5Jbbji+u8tRkVIRMz3x6rSU3v\n" +
                "u4FnrI/Wh/jon6soeVpXObXEz/bMw1YF4mIVM/CeogqV23PcbYbNTCX7lFmO373zc4AMsWPfxteL\n" +
                "LGw5Rs67Ku7QMkJr9gF9bQNtmDtqHSi9nosqqCynP77D9RhC97l93xzm/y3ZPOb6Y1UAMmz8hCo0\n" +
                "AEHuEeF7D5KKKYK2SfauEjQ99FP2aFnCkQVuuCvLFMm/3y3Cu4M/QQBIT2IwIUdjqNYdENXSl/H9\n" +
                "iUVju7CeboIEGW2La0Dr4EefstSevqWhdcMwAq6gj0CjG3KO2Ck2AFCUDKOU02vn1pt+M55hPvZS\n" +
                "Wb0XbICZJ8Hn8KEG8WwvfAfvhz5i/nEZY5ki+N9TS1wOBezvSo3FZbrC5V0YyzVY0LtT4Qn0ySNh\n" +
                "cVWKpXTCMDaOyC3SeWhLOX8reWfxH7kPRdDFoLAH4rt5p9bKkfyb7+sxDugt6x7XnN08y5BJolTI\n" +
                "yc1tOFDpsdvGb//vW3u0ZG7bDwMaSBNhAuK/hj/+sZdTRL+dICx8FxOyaK1GD66mqS2daGQnKpsp\n" +
                "dR25JEwT40/yadypGu9KRx18/cfYUq8lTW6+RoOV7CebZfKGlBdRY+T6oyaUwSsI9ZIfu3hIoBLz\n" +
                "LHauFI+bGmudH+a6aAbDsywSxAcUk5XHbr4ecLg03YV5ZcTWeNduFDPxEIx3UuyA+IvF178isp3J\n" +
                "vcJuRkWTT+1VX/1qgUM5iIWsgRV6LkJ6MIeQrB3qLCqcTRUUJzTJRaTJFh0lHDJ7gocSNYclnWE5\n" +
                "j0GM+z7ZZ5ssbKAYJfiik6WAa4nCO3/0Wtw6dna0JVwUI8vjQliQibNK1Ts9KiudB4iDoTajNcvx\n" +
                "sn101LvIITLeKBUjKpxPyfkBe+V9mZnabfNo0Hko7ey8WuF2R9Ebj/5JhDAVXAwumrrbOipcX1cJ\n" +
                "3iSSAYQxyVkDEUmt2dVMBmkLyshHNM46txeOLqPGdFizbnuJe0BiG7Jzmw7lgrKJm8vWl93xhAgu\n" +
                "7EFrehVWNPY518Q98pAqdGmevHqOIwvEN3/9gafgZrMe/sVARkbqy2vCnUc5WwEG4TqQNBChdeot\n" +
                "fbifaxKOHWmD8sKXjGmz6gCGsCYvJNpuWn60sDBu/7oOTbNajgtW//2ijCKlKr6sCWewuDXsu0hq\n" +
                "RIbJX86kjcJYqjBu8MKwb0ylLzOyzuFKa20wkXO/tUrGdgHZIJ0L6+JgIpp+xbQV0uCicVuJMPWK\n" +
                "99e2Mk1GVcF48MyF3KSM01PiHgxLkCGMS5964c9yydI6+iiFiCSdBXqwXcURLg5UaVXBmA8Ac4Qw\n" +
                "uvhdL+n0MzE0/fLyMzeb01VlO6tLoGvcTn56BluMpcHYIKcrw9JX83cNRnOU6qjGefg3M5DCOSHG\n" +
                "F7GDcN7BsPHkRS1EtAN/tEqOcqt8a1k5qz4KKj2VswU5Uwp5Wo3KJUUT7ugmMwL2KbLLZhOQEFtk\n" +
                "uj8wEYg5dFkwaaKfqHZ+Abuqs3OiKbmwW+5kk5DtQEfdvSv2+flXKolKw1h0xRRtNptmsoP66thT\n" +
                "bBRPeZsheqnDgG4rvapVvRY/aDnEFPoPu34NveaU6XKIAsWmjEwRg26JBkYUHr6ONI3Rsqir4FxO\n" +
                "dVSmhzpkm9JufWfwwUplTVqoxROzvaw5VBadbzzqWm2nkvzJSVRl9brbAP38Z454X1numBVA5/Jf\n" +
                "NvK1rVWRB5VBHetj/VvG8tTwLoYebqZXVTfJwt+l6ZVlpo+qbunseweWnj2cO8ObvblDZXhjIdbl\n" +
                "yRZCiNiiyTwQtEGn8K14Lw2B0/yZ/+MRri2k0SJTIMy0jVdXkjXivph2q7ctZEFbnMnTtrav6Iwe\n" +
                "baBmr5x9RbNylJcToex7z2vTflW66b1dyCwEYqtzLgfeE1v182sO65gjfFbiJXAL8uKJl/wO5q7m\n" +
                "zdo3\n";
        // The trailing true is the only argument that differs in kind from the reading built in
        // scan, apart from the text blocks themselves.
        return  new ScioInternalReading(this, sample, dark, sampleGradient, true);

    }

    /**
     * Reports 25 for all three temperature values, matching the before and after temperatures set
     * in getScioCalibrationReading.
     */
    @Override
    public TemperatureResponseCommandHandler.DeviceTemperature getLastTemperature() {
        return new TemperatureResponseCommandHandler.DeviceTemperature(25f, 25f, 25f);
    }

    /**
     * Fixed value; it is not derived from any device data.
     */
    @Override
    public int getFirmwareVersion() {
        return 128;
    }

    /**
     * Fixed value returned without any read. readRemoteRssi below does nothing, so this never
     * changes.
     */
    @Override
    public int getRemoteRssi() {
        return -31;
    }

    /**
     * Builds a new battery object on each call with the same five arguments that readBattery
     * passes to its handler, so both paths report identical values.
     */
    @Override
    public ScioInternalBattery getScioInternalBattery() {
        return new ScioInternalBattery(100, 100, 100, 100, 37f);
    }

    /**
     * Assembles a calibration record whose white reference comes from empty sample, dark and
     * gradient strings, unlike the filled blocks used in getLastWhiteReference. Before and after
     * temperatures are both set to 25, so any difference computed between them is zero.
     */
    @Override
    public ScioCalibrationReading getScioCalibrationReading() {
        String sample = "";
        String dark = "";
        String sampleGradient = "";
        // The final flag is true, the same as in getLastWhiteReference.
        ScioInternalReading scioReading = new ScioInternalReading(this, sample, dark, sampleGradient, true);
        ScioCalibrationReading scioCalibrationReading = new ScioCalibrationReading();
        scioCalibrationReading.setAfterTemperature(25f);
        scioCalibrationReading.setBeforeTemperature(25f);
        scioCalibrationReading.setWhiteReference(scioReading);
        return scioCalibrationReading;
    }

    /**
     * Ignores the constructor's address argument and returns the shared constant.
     */
    @Override
    public String getAddress() {
        return ADDRESS;
    }

    @Override
    public String getBleId() {
        return BLE_ID;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getImage2SpecTag() {
        return I2STAG;
    }

    /**
     * The callback is discarded, not stored, so a button press is never reported. The same holds
     * for the other three callback setters that follow.
     */
    @Override
    public void setButtonPressedCallback(ScioDeviceCallback callback) {
    }

    @Override
    public void setScioDisconnectCallback(ScioDeviceCallback callback) {
    }

    @Override
    public void setScioServicesDiscoveredCallback(ScioDeviceCallback scioServicesDiscoveredCallback) {

    }

    @Override
    public void setScioServicesDiscoveredFailedCallback(ScioDeviceCallback scioServicesDiscoveredFailed) {

    }


    /**
     * The onScio* event methods from here on do nothing, so a subclass or caller that relies on
     * their side effects gets none.
     */
    @Override
    public void onScioConnectFailed() {

    }

    @Override
    public void onScioDisconnected() {

    }

    @Override
    public void onScioButtonPressed() {

    }

    @Override
    public void onScioServicesDiscovered() {

    }

    @Override
    public void onScioServicesDiscoveredFailed() {

    }

    @Override
    public void onScioConnected() {

    }

    /**
     * Returns State.EXECUTING without calling the response handler, so code that waits for the
     * reply waits indefinitely. readBle, readyForWR, renameDevice and writeBle behave the same
     * way.
     */
    @Override
    public State resetDevice(ResponseCommandHandler response) {
        return State.EXECUTING;
    }

    @Override
    public void reconnect() {

    }

    /**
     * Unlike the other handler-based methods, this one calls onSuccess synchronously on the
     * caller's thread before returning. The handler has already run by the time State.EXECUTING
     * comes back, so callers must not set up state for the callback after calling this.
     */
    @Override
    public State readBattery(ScioInternalDeviceBatteryHandler handler) {
        handler.onSuccess(new ScioInternalBattery(100, 100, 100, 100, 37f));
        return State.EXECUTING;
    }

    @Override
    public State readBle(ResponseCommandHandler response) {
        return State.EXECUTING;
    }

    @Override
    public void readRemoteRssi() {
    }

    @Override
    public State readyForWR() {
        return State.EXECUTING;
    }

    /**
     * The name is ignored and the handler is never called.
     */
    @Override
    public State renameDevice(String name, ScioDeviceCallbackHandler handler) {
        return State.EXECUTING;
    }

    /**
     * Same pattern as calibrate: State.EXECUTING is returned first, and onSuccess runs afterwards
     * on a new worker thread.
     */
    @Override
    public State resetLed(final ScioDeviceCallbackHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess();
            }
        }).start();
        return State.EXECUTING;
    }

    /**
     * Does nothing, so isConnected keeps returning true. The overload that takes isStopService and
     * disableAutoConnectOnDisconnect are also no-ops.
     */
    @Override
    public void disconnect() {

    }

    @Override
    public void disableAutoConnectOnDisconnect() {

    }

    @Override
    public void disconnect(boolean isStopService) {

    }

    /**
     * Always false, consistent with isConnected always returning true.
     */
    @Override
    public boolean isWaitingForConnection() {
        return false;
    }

    /**
     * The seconds argument is ignored and the response handler is never called.
     */
    @Override
    public State writeBle(int seconds, ResponseCommandHandler response) {
        return State.EXECUTING;
    }

    /**
     * The token is ignored; no limits are stored or sent.
     */
    @Override
    public void updateCalibrationLimits(String token) {

    }

    /**
     * Ignores its flag and has no effect on the always-true connection state.
     */
    @Override
    public void connectToScioButton(boolean isConnect) {

    }
}
