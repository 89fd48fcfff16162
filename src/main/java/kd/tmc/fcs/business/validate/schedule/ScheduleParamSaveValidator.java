/*
 * On save of a schedule-parameter record, checks that each entry row's valid-value range
 * (comboval) can be parsed by fastjson as a JSON object. Rows with an empty comboval are skipped.
 * Each failing row adds its own message naming that row's param code, so one record can collect
 * several messages.
 */
package kd.tmc.fcs.business.validate.schedule;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * ScheduleParamSaveValidator: 调度参数保存校验
 */
public class ScheduleParamSaveValidator extends AbstractTmcBizOppValidator {
	
	/**
	 * 获取操作字段
	 */
	@Override
	public List<String> getSelector(){
		List<String> selector = super.getSelector();
		selector.add("entryentity");
		selector.add("entryentity.param");
		selector.add("entryentity.comboval");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity extendedData : extendedDataEntities) {
			
			DynamicObject dataEntity = extendedData.getDataEntity();
			
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
			
			// The lambda captures extendedData, so the messages land on the record that owns the
			// rows.
			entrys.forEach(entry -> {
				String comboValue = entry.getString("comboval");
				if (EmptyUtil.isNoEmpty(comboValue)) {
					// 校验有效值范围是否为JSON格式
					try {
						JSONObject.parseObject(comboValue);
					} catch (JSONException e) {
						String param = entry.getString("param");
						addErrorMessage(extendedData,
								String.format(
										ResManager.loadKDString("参数编码：%1$s对应的有效值范围有误，请输入有效的JSON格式数据。",
												"ScheduleParamSaveValidator_0", "tmc-fcs-business", new Object[0]),
										param));
					}
				}
			});
		}
	}

}
