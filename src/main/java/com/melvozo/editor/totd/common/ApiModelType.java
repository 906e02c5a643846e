/*
 * Gson TypeToken subclass that carries the ApiModel type for type-based parsing.
 */
package com.melvozo.editor.totd.common;

import com.google.gson.reflect.TypeToken;
import com.melvozo.editor.totd.loginAndVip.model.ApiModel;

class ApiModelType extends TypeToken<ApiModel> {

}
