/*
 * Refreshes two cache aliases, one for the PW product code and one for the Insight product code.
 * This happens only when the proxy loaded by the given id has the Focal product type installed.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

public class StsUpdatePullTasks {

	public void update(int proxyId) throws PssInternalException {

		if(RegisteredProductPw.TYPE_FOCAL.isInstalled(DbProxy.loadById(proxyId,true))){
			StsLogger.getLoader().finer("1001346","Updating task pools",null);

			// Update Alias
			CacheUpdate.updateAlias("/proxy/" + proxyId + "/product_n_code/"+ RegisteredProductPw.PRODUCT_CODE.getCode() + "/FP");
			// For proxy 7 the paths take the form "/proxy/7/product_n_code/<code>/FP". If the
			// product is not installed, neither alias is touched.
			CacheUpdate.updateAlias("/proxy/" + proxyId + "/product_n_code/"+ RegisteredProductInsight.PRODUCT_CODE.getCode() + "/FP");
		}
	}

}
