/*
 * Rejects saving an error-field mapping whose before-storage culling flag is on while the feature
 * culling reference and the scene culling collection are both empty. getSelector adds the three
 * fields that validate reads. validate checks each entity on its own and attaches any message to
 * that entity.
 */
package kd.tmc.fcs.business.validate.risk;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * ErrorFieldMapSaveValidator: 异常字段映射配置保存校验
 */
public class ErrorFieldMapSaveValidator extends AbstractTmcBizOppValidator {
	
	/**
	 * 获取操作字段
	 */
	@Override
	public List<String> getSelector(){
		List<String> list = super.getSelector();
		list.add("beforeculling");
		list.add("featureculling");
		list.add("sceneculling");
		return list;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			
			boolean isBeforeCulling = dataEntity.getBoolean("beforeculling");
			
			// With the flag off, both culling fields are ignored, so empty values pass.
			if(isBeforeCulling) {
				DynamicObject featureCulling = dataEntity.getDynamicObject("featureculling");
				DynamicObjectCollection sceneCulling = dataEntity.getDynamicObjectCollection("sceneculling");
				
				// One filled field is enough: a feature config with no scene rows passes, and so
				// do scene rows with no feature config.
				if(EmptyUtil.isEmpty(featureCulling) && EmptyUtil.isEmpty(sceneCulling)) {
					// 当“异常数据入库前是否需要剔除”为是，“异常数据特征剔除配置”和“异常数据场景剔除配置”至少维护一条。
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("当“异常数据入库前是否需要剔除”为是，“异常数据特征剔除配置”和“异常数据场景剔除配置”至少维护一条。", "ErrorFieldMapSaveValidator_0", "tmc-fcs-business",
							new Object[0]));
				}
			}
		}
		
	}

}
