/*
 * Validates suspect-duplicate control settings. Warning-type records need at least two check
 * operations. Every record, whatever its type or enabled state, must also match the openmq flag of
 * the other enabled fcs_suspectset rows for the same target entity.
 */
package kd.tmc.fcs.business.validate.suspect;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;

public class SuspectRegistValidator extends AbstractTmcBizOppValidator {
	
	/*
	 * 获取操作字段
	 */
	public List<String> getSelector(){
		List<String> sic = super.getSelector();
		
		sic.add("destentity");
		sic.add("ctrltype");
		sic.add("checkop");
		sic.add("landingop");
		sic.add("enable");
		sic.add("openmq");
		
		return sic;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// 防重控制类型为预警，校验操作至少要选择两个
			String ctrlType = dataEntity.getString("ctrltype");
			if(SuspectCtrlTypeEnum.WARNING.getValue().equals(ctrlType)) {
				String checkop = dataEntity.getString("checkop");
				// checkop is a comma-joined list with a leading comma. replaceFirst drops that
				// comma and split drops trailing empty strings, so ",a,b," gives [a, b] and
				// passes. ",a," gives [a] and an empty value gives one empty string, and both
				// count as fewer than two.
				List<String> checkOps = Arrays.stream(checkop.replaceFirst(",", "").split(","))
											 .collect(Collectors.toList());
				if (checkOps.size() < 2) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("疑似防重控制类型为预警时，校验操作至少要选择两个。", "SuspectRegistValidator_0", "tmc-fcs-business", new Object[0]));
				}
			}

			String destentity = dataEntity.getString("destentity.number");
			boolean openmq = (boolean) dataEntity.get("openmq");
			//同一单据已启用的疑似防重控制配置，“开启MQ消费”参数须保持一致
			QFilter qFilter = new QFilter("destentity.number", "=", destentity);
			qFilter.and("enable", "=", "1");
			// Excluding the record's own id stops a saved configuration from being compared with
			// its stored copy.
			qFilter.and("id", "!=", dataEntity.getPkValue());
			DynamicObjectCollection suspectBills = QueryServiceHelper.query("fcs_suspectset", "openmq", qFilter.toArray());
			if (suspectBills.size()>0) {
				// Only the first returned row is compared; this is enough as long as all enabled
				// rows for one target share the flag, which is the rule this check keeps.
				DynamicObject dataBase = suspectBills.get(0);
				boolean openmqOfDataBase = (boolean)dataBase.get("openmq");
				if (openmqOfDataBase != openmq) {
					addErrorMessage(extendedDataEntity,
							ResManager.loadKDString("当前单据的“开启MQ消费”参数与此类单据已存在的“开启MQ消费”参数不一致，请修改。",
									"SuspectSaveValidator_0", "tmc-fcs-business", new Object[0]));
				}
			}
		}
		
	}
	
	
}
